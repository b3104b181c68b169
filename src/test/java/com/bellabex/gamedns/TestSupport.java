package com.bellabex.gamedns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.activity.Loading;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.DatabaseChooser;
import com.bellabex.gamedns.model.Setting;
import com.bellabex.gamedns.model.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import needle.BackgroundThreadExecutor;

/** Shared test helpers. */
public final class TestSupport {

    /** Runs the main looper until the condition holds (background tasks post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until everything queued on the serial executor so far has run. */
    public static void drain(BackgroundThreadExecutor executor) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The licence check passes ("0": no expiry), set by the test's own call (the key TinyDB reads). */
    public static void subscribe() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("expire_date", "0").apply();
    }

    /** Installs a fake app; with internet it holds a granted INTERNET permission. */
    public static PackageInfo installApp(String packageName, String label, int uid, boolean internet, boolean system, long lastUpdate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = lastUpdate;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        if (internet) {
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** The app's Database on empty tables (Room's instance outlives each test), rules loaded. */
    public static Database database() throws InterruptedException {
        Thread clear = new Thread(() -> DatabaseChooser.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables());
        clear.start();
        clear.join();
        Database database = MyApp.getInstance().database();
        waitFor(() -> !database.isUpdateRunning());
        return database;
    }

    /** Home's statics and the device as Loading leaves them (ads off, no servers loaded, tour seen), mobile data connected. */
    public static void fresh() {
        Home.serviceStarted = false;
        // LocalBroadcastManager's singleton keeps the first test's Application and hands it to receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Loading.app_servers.clear();
        Setting setting = new Setting();
        setting.setCustom_ads("{\"stutos\":\"false\",\"admin_show\":\"false\",\"url_click\":\"\",\"image\":\"\"}");
        setting.setAd_tapsel("false");
        setting.setHamsanAds("false");
        setting.setVideoAds("false");
        setting.setVideoShowHemait("false");
        setting.setMali("false");
        setting.setSubscribe_date("1 day");
        Loading._setting = setting;
        Loading.user = new User();
        Loading.user.setSubscribe("0");
        Loading.date = String.valueOf(System.currentTimeMillis() / 1000);
        connect(ConnectivityManager.TYPE_MOBILE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "vpn");
        RuntimeEnvironment.getApplication().getSharedPreferences(Home.PREFS_NAME, 0).edit().putBoolean(Home.PREFS_NAME, false).commit();
    }

    /**
     * Wi-Fi or mobile data connected, the other not, both named as on a device (Robolectric's
     * networks have no type name, which Home reads).
     */
    public static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int t : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, t == type);
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(t));
            shadowOf(cm).setNetworkInfo(t, info);
        }
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(type));
    }

    /** The first view under root (root included) that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }
}
