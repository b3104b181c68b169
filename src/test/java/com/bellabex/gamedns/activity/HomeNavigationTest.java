/*
 * Exercises Home's navigation: drawer rows and drags, the swipe to Settings, the button shortcuts,
 * leaving on repeated back, the server chooser locked while a VPN is on, and the night-mode
 * toggle. Started activities are read through next, which takes each intent off the shadow's
 * queue. Each check therefore sees only what the last action started. Touches are faked by drag,
 * which sends down, move and up events and then idles the main looper so posted work settles.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.Vpn;
import com.bellabex.gamedns.utility.SharePreferenceUtils;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Home's drawer, swipe to Settings, shortcuts, servers locked while connected, back twice to
 * leave and the network type label.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    /**
     * Returns null when nothing was started, so assertNull can prove an action opened no screen.
     */
    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A finger's drag across the view at half its height, from x to x. */
    private static void drag(View view, float from, float to) {
        // All three events share down time t and arrive 20 ms apart; the horizontal distance
        // decides the gesture, e.g. 40 to 240 is a 200-pixel drag to the right.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void row(Home home, int position) {
        RecyclerView list = home.findViewById(R.id.list);
        // findViewHolderForAdapterPosition gives null for a row without a bound holder, which
        // would throw here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerSwipeShortcutsLockAndBack() throws InterruptedException {
        TestSupport.fresh();
        // A Wi-Fi connection is what makes the net_type label read Wi-Fi.
        TestSupport.connect(ConnectivityManager.TYPE_WIFI);
        shadowOf(Vpn.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("Wi-Fi", ((TextView) home.findViewById(R.id.net_type)).getText().toString());

        // a drag to the right over the content opens the drawer, a drag to the left closes it
        View content = home.findViewById(android.R.id.content), menu = home.findViewById(R.id.list);
        assertFalse(menu.isShown());
        drag(content, 40, 240);
        assertTrue(menu.isShown());
        row(home, 1);
        assertEquals(Settings.class.getName(), next(home));
        row(home, 3);
        assertEquals(AboutActivity.class.getName(), next(home));
        drag(content, 240, 40);
        assertFalse(menu.isShown());
        // Closing the drawer by drag starts no screen.
        assertNull(next(home));
        // with the drawer closed, a swipe to the left opens Settings
        drag(content, 280, 40);
        assertEquals(Settings.class.getName(), next(home));

        assertNull(TestSupport.find(home.getWindow().getDecorView(), TapTargetView.class::isInstance));
        // Row 2 starts the guided tour; its TapTargetView is added after a delay, hence the idle
        // of a second.
        row(home, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(TestSupport.find(home.getWindow().getDecorView(), TapTargetView.class::isInstance));

        // Each shortcut view is paired by index with the screen it should open, so the two arrays
        // must stay the same length.
        int[] ids = {R.id.mApps, R.id.mSpeed, R.id.mLogs, R.id.chooser, R.id.serverName, R.id.serverArrow, R.id.mSettings};
        Class<?>[] screens = {ActivityApps.class, ActivityServers.class, ActivityLogs.class, ActivityServers.class,
                ActivityServers.class, ActivityServers.class, Settings.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next(home));
        }

        // back twice within 2 s leaves; a second back after that only warns again
        home.onBackPressed();
        assertEquals("Please click again to exit ...", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // Home reads the wall clock
        ShadowToast.reset();
        home.onBackPressed();
        assertEquals("Please click again to exit ...", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // a VPN that was running when Home opens: the server chooser is locked
        new TinyDB(home).putBoolean("vpn_accepted", true);
        new TinyDB(home).putBoolean("enabled", true);
        Home connected = Robolectric.buildActivity(Home.class).setup().get();
        connected.findViewById(R.id.chooser).performClick();
        assertEquals(connected.getString(R.string.lock_servers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(connected).getNextStartedActivity());

        // Row 5 of the drawer finishes Home.
        row(connected, 5);
        assertTrue(connected.isFinishing());
    }

    @Test
    public void themeToggleStoresAndAppliesDarkThenLight() {
        // Night mode is a static default in AppCompatDelegate, so the finally puts back
        // follow-system and keeps it from leaking into other tests.
        TestSupport.fresh();
        try {
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            home.findViewById(R.id.ivTheme).performClick();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertTrue(SharePreferenceUtils.getInstance(home).getTheme());
            // Toggling restarts the screen by starting a new Home.
            assertEquals(Home.class.getName(), next(home));

            // A Home built after the first toggle starts dark, so its toggle switches back to
            // light.
            Home dark = Robolectric.buildActivity(Home.class).setup().get();
            dark.findViewById(R.id.ivTheme).performClick();
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            assertFalse(SharePreferenceUtils.getInstance(dark).getTheme());
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
