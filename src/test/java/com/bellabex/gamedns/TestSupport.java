package com.bellabex.gamedns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.DatabaseChooser;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Wi-Fi connected, mobile data not (Robolectric's default networks have no type name, which Home reads). */
    public static void wifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mobile = network(android.net.ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI", true));
    }

    private static android.net.NetworkInfo network(int type, String name, boolean connected) {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(connected
                        ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }
}
