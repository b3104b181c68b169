package com.bellabex.gamedns.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellabex.gamedns.activity.ActivityServers;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.activity.Loading;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.model.Setting;
import com.bellabex.gamedns.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the VPN tests: a fresh database, Home's settings as Loading leaves them (ads off),
 * and the service driven as the system would run it.
 */
public class Vpn {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Home's statics as Loading leaves them, ads off, no servers loaded. */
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
        // Robolectric's networks lack the type name a device gives, which Home reads
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "vpn");
        // Home's tour has been seen
        app().getSharedPreferences("my_first_time_1", 0).edit().putBoolean("my_first_time_1", false).commit();
    }

    /** A server with a loopback IPv4 (left out of the VPN) and an IPv6 that is recorded only. */
    public static ActivityServers.DNSItem server(long id, String v6) {
        return new ActivityServers.DNSItem(id, ActivityServers.DNSItem.Service.Free, "Local " + id, "",
                new ActivityServers.DNSItem.Features[0], "127.0.0.53", "", v6, "");
    }

    public static void choose(ActivityServers.DNSItem item) {
        new TinyDB(app()).putObject("user_dns", item);
    }

    /** The service the app asked the system to start, or null. */
    public static Intent nextServiceIntent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    public static BlackHoleServices.Command command(Intent intent) {
        return (BlackHoleServices.Command) intent.getSerializableExtra(BlackHoleServices.EXTRA_COMMAND);
    }

    /** Creates the service and runs the start request, as the system does; it then counts as running. */
    public static ServiceController<BlackHoleServices> create(Intent intent) throws InterruptedException {
        ServiceController<BlackHoleServices> controller = Robolectric.buildService(BlackHoleServices.class, intent).create();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), BlackHoleServices.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return run(controller, intent);
    }

    /** Hands one start request to the service and waits until its command thread has handled it. */
    public static ServiceController<BlackHoleServices> run(ServiceController<BlackHoleServices> controller, Intent intent) throws InterruptedException {
        controller.withIntent(intent).startCommand(0, 1);
        Looper looper = ReflectionHelpers.getField(controller.get(), "commandLooper");
        final CountDownLatch handled = new CountDownLatch(1);
        new Handler(looper).post(handled::countDown);
        assertTrue(handled.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static Intent intent(BlackHoleServices.Command command) {
        return new Intent(app(), BlackHoleServices.class).putExtra(BlackHoleServices.EXTRA_COMMAND, command);
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
