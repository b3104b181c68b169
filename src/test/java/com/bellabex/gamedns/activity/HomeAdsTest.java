/*
 * Checks Home's ad area and the rewarded-ad path that lengthens the subscription before
 * connecting. Each test starts with LoadingTest.start, which clears the backend and sets the
 * device ID. Home is then reached through LoadingTest.load, so Loading's static user, settings and
 * date are filled first. TapsellPlus.fillAds sets whether an ad is available and whether it plays
 * to its end. tearDown turns both off so later tests see no ads. Dialog outcomes are read through
 * the popup library's heading and positive-button views.
 */
package com.bellabex.gamedns.activity;

import static com.bellabex.gamedns.activity.LoadingTest.DEVICE;
import static com.bellabex.gamedns.activity.LoadingTest.load;
import static com.bellabex.gamedns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ir.tapsell.plus.TapsellPlus;
import stubs.backend.Backend;

/**
 * Home's ad sheet and custom ad from the backend's settings, and the rewarded ad that extends
 * the subscription time when connecting with videoAds on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAdsTest {
    /**
     * Backend handle shared by setUp and the tests; the settings and user fields set on it are
     * what Loading fetches.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = LoadingTest.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TapsellPlus.fillAds(false, false);
    }

    private Home home() throws Exception {
        // Home is built from the same intent Loading started, not from a bare intent.
        Intent intent = load();
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    private void chooseServer() {
        // Stores a free loopback server under user_dns, so the start button has a chosen server
        // and goes on to consent.
        new TinyDB(app).putObject("user_dns", new ActivityServers.DNSItem(7, ActivityServers.DNSItem.Service.Free,
                "Loopback", "", new ActivityServers.DNSItem.Features[0], "127.0.0.2", "", "", ""));
    }

    private static String heading(Dialog dialog) {
        return ((TextView) dialog.findViewById(com.galsaren.popupdialog.R.id.tv_heading)).getText().toString();
    }

    /** Waits for the popup dialog the rewarded ad request ends in (after its 5 s wait). */
    private static Dialog offer() throws Exception {
        // Testing for btn_positive skips any latest dialog that is not the popup with a positive
        // button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(com.galsaren.popupdialog.R.id.btn_positive) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void noAdSettingsShowTextSheetAndCustomAdOpensItsLink() throws Exception {
        Home home = home();
        // With no ad settings on the backend, the text sheet shows and the loading sheet stays
        // hidden; the custom ad arrives asynchronously, hence the wait.
        assertEquals(View.VISIBLE, home.findViewById(R.id.TextSheet).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.LoadingSheet).getVisibility());
        waitFor(() -> home.findViewById(R.id.CustomAds).getVisibility() == View.VISIBLE);
        ImageView image = home.findViewById(R.id.ads_custom_img);
        // A BitmapDrawable 64 pixels wide shows that a decoded image was put into the view.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://ads.example/landing", open.getDataString());
    }

    /** The system lists the VPN service as running once the app has asked to start it, as a device does. */
    @Implements(ActivityManager.class)
    public static class RunningOnceStarted extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            // Each call scans every service start request; if one carried the start command,
            // Vpn.running marks the service as running before the list is built, so Home finds its
            // VPN alive.
            for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
                if (Vpn.command(started) == BlackHoleServices.Command.start)
                    Vpn.running();
            return super.getRunningServices(maxNum);
        }
    }

    @Test
    @Config(shadows = RunningOnceStarted.class)
    public void rewardExtendsSubscriptionAndPostsIt() throws Exception {
        // videoAds true routes connecting through the rewarded ad; fillAds(true, true) makes an ad
        // available that plays to its end.
        backend.setSetting("videoAds", "true");
        TapsellPlus.fillAds(true, true);
        chooseServer();
        Home home = home();
        // a first-time user: the VPN consent is asked in the same tap, then the rewarded ad
        home.findViewById(R.id.startButton).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        // A null prepare result means consent is held, so whatever the consent result triggers
        // goes on without asking again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Dialog dialog = offer();
        assertEquals("فعالسازی اشتراک", heading(dialog));
        dialog.findViewById(com.galsaren.popupdialog.R.id.btn_positive).performClick();
        // Runs the work the reward posted, so the result dialog replaces the offer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("تبریک ♥️", heading(ShadowDialog.getLatestDialog()));
        long subscribe = Long.parseLong(Loading.user.getSubscribe());
        long now = Long.parseLong(Loading.date) * 1000L;
        // The setting in LoadingTest is one day, so this checks 23 to 25 hours after the server
        // date, an hour of slack on each side. Loading.date is in seconds, hence the factor of
        // 1000: a date of 1,700,000,000 gives now = 1,700,000,000,000 ms and accepts a subscribe
        // between now+82,800,000 and now+90,000,000.
        assertTrue(subscribe >= now + 23 * 3600000L && subscribe <= now + 25 * 3600000L);
        // The new value reaches the backend off the main thread, so the backend's user record is
        // polled.
        waitFor(() -> String.valueOf(subscribe).equals(backend.user(DEVICE).get("subscribe")));
        // connected: the service was started and no kill was sent
        List<BlackHoleServices.Command> commands = new ArrayList<>();
        // Drains every queued service intent, so the check sees the full sequence and not only the
        // first.
        for (Intent sent; (sent = Vpn.nextServiceIntent()) != null; ) commands.add(Vpn.command(sent));
        assertEquals(Collections.singletonList(BlackHoleServices.Command.start), commands);
        assertEquals(home.getString(R.string.connected), ((TextView) home.findViewById(R.id.status)).getText().toString());

        // switched off; once the time is behind again, the ad closed before its end gives no reward
        home.findViewById(R.id.startButton).performClick();
        assertEquals(BlackHoleServices.Command.kill, Vpn.command(Vpn.nextServiceIntent()));
        // Putting subscribe back to 0 makes the time behind again, so the next tap needs an ad.
        Loading.user.setSubscribe("0");
        // The second flag false means the ad closes before its end.
        TapsellPlus.fillAds(true, false);
        home.findViewById(R.id.startButton).performClick();
        offer().findViewById(com.galsaren.popupdialog.R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("انجام نشد! ☹️", heading(ShadowDialog.getLatestDialog()));
        assertEquals("0", Loading.user.getSubscribe());
        // A fresh load reads the subscription from the backend, which still holds the earlier
        // rewarded value, so the failed ad posted nothing.
        load();
        assertEquals(String.valueOf(subscribe), Loading.user.getSubscribe());
    }

    @Test
    public void timeAheadConnectsWithoutAd() throws Exception {
        backend.setSetting("videoAds", "true");
        // A subscription an hour past the device clock counts as time ahead, so no ad should be
        // offered.
        backend.putUser(DEVICE, "subscribe", String.valueOf(System.currentTimeMillis() + 3600000L));
        TapsellPlus.fillAds(true, true);
        chooseServer();
        Home home = home();
        home.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the VPN consent, granted
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BlackHoleServices.class.getName(), service.getComponent().getClassName());
        assertEquals(BlackHoleServices.Command.start, service.getSerializableExtra(BlackHoleServices.EXTRA_COMMAND));
        // No dialog at all shows that the ad offer was skipped, not just left unanswered.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(home.isFinishing());
    }
}
