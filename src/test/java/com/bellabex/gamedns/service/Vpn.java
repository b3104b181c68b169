package com.bellabex.gamedns.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bellabex.gamedns.activity.ActivityServers;
import com.bellabex.gamedns.db.TinyDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the VPN tests: the chosen server, and the service driven as the system would run it.
 */
public class Vpn {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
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
        running();
        return run(controller, intent);
    }

    /** The system lists the VPN service as running. */
    public static void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), BlackHoleServices.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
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
}
