/*
 * Covers Loading, which fetches the device's user record, settings and server list from the
 * backend before Home opens. start and load are static so other tests reuse them. start clears app
 * state and the backend, puts the device on Wi-Fi and sets ANDROID_ID. load builds Loading and
 * polls its started intents until one targets Home. Results land in Loading's static fields user,
 * _setting, app_servers and date, which the tests read directly. The failure cases check the
 * message text and the retry button.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bellabex.gamedns.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/**
 * Loading posts GetDataUser to the backend stand-in, fills user, settings and servers and
 * opens Home; no network, a bad answer and a forced update show their message and button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * The backend keys user records by this ANDROID_ID, so every test reads its user under it.
     */
    static final String DEVICE = "j2device";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = start();
    }

    /** The backend, cleared, and the device on Wi-Fi with its ANDROID_ID set. */
    static Backend start() throws Exception {
        TestSupport.fresh();
        TestSupport.connect(ConnectivityManager.TYPE_WIFI);
        Backend backend = Backend.start();
        backend.reset();
        // Set after the reset so the ID is in place before any Loading instance reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return backend;
    }

    /** Runs Loading to its end and returns the Home intent it started (other started intents are skipped). */
    static Intent load() throws InterruptedException {
        final Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] started = {null};
        waitFor(() -> {
            // Each poll drains the queue and keeps only an intent for Home, so other screens
            // Loading opens do not end the wait.
            for (Intent next; (next = shadowOf(loading).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(Home.class.getName()))
                    started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    private static String message(Loading loading) {
        return ((TextView) loading.findViewById(R.id.messageLoading)).getText().toString();
    }

    @Test
    public void loadsUserSettingsAndServersThenOpensHome() throws Exception {
        load();
        // The backend now holds a user for the device with type dns.
        assertEquals("dns", backend.user(DEVICE).get("type"));
        assertEquals("1.0", Loading.user.getVersionCode());
        assertEquals("0", Loading.user.getSubscribe());
        assertEquals("1 day", Loading._setting.getSubscribe_date());
        assertEquals(3, Loading.app_servers.size());
        assertEquals("pro", Loading.app_servers.get(1).getTypeServer());
        assertEquals("127.0.0.4", Loading.app_servers.get(1).getIpv4_1());
        assertTrue(Long.parseLong(Loading.date) > 0);
    }

    @Test
    public void noNetworkShowsMessageAndRetryLoads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so Loading sends no request and the backend
        // has no user.
        shadowOf(cm).setActiveNetworkInfo(null);
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("اتصال به اینترنت برقرار نیست!", message(loading));
        assertEquals(View.VISIBLE, loading.findViewById(R.id.ReteryGetServer).getVisibility());
        assertNull(backend.user(DEVICE));

        TestSupport.connect(ConnectivityManager.TYPE_WIFI);
        loading.findViewById(R.id.ReteryGetServer).performClick();
        // Peeking leaves the intent queued; a non-null one shows Loading moved on after the retry.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertNotNull(backend.user(DEVICE));
    }

    @Test
    public void badAnswerShowsServerMessageAndRetry() throws Exception {
        // With videoAds removed, the answer counts as bad: the server message shows and nothing is
        // started.
        backend.setSetting("videoAds", null);
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        waitFor(() -> loading.findViewById(R.id.ReteryGetServer).getVisibility() == View.VISIBLE);
        assertEquals("اتصال به سرور انجام نشد! دوباره چک کن!", message(loading));
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateShowsMessageAndOpensStore() throws Exception {
        // installed "1.0" reads as 10
        backend.setSetting("update_app", "11:force");
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        waitFor(() -> loading.findViewById(R.id.ReteryGetServer).getVisibility() == View.VISIBLE);
        assertEquals("لطفا برنامه را از بازار و یا مایکت بروزرسانی کنید", message(loading));
        assertNull(shadowOf(loading).getNextStartedActivity());
        loading.findViewById(R.id.ReteryGetServer).performClick();
        Intent store = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bellabex.gamedns", store.getDataString());

        // an update not above the installed version, or not forced, lets Loading go on
        backend.setSetting("update_app", "10:force");
        load();
        backend.setSetting("update_app", "99:normal");
        load();
        // dotted versions compare part by part: 0.11 is below the installed 1.0
        backend.setSetting("update_app", "0.11:force");
        load();
    }
}
