/*
 * Drives the first-launch activity twice to check that the intro appears only while the stored
 * firstLaunch flag is unset. The first build idles the main looper and waits for the background
 * rules load to fill the database. A click on the button then clears the flag in TinyDB and hands
 * off to Loading. A second build reads the cleared flag, forwards to Loading and finishes before
 * any intro view exists.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.db.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The intro shows once; Start stores the flag and opens Loading; a later launch goes straight
 * to Loading; the first launch starts the rules load.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void introOnceThenStraightToLoading() throws Exception {
        ActivityFirstLaunch activity = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();
        // Advances the paused main looper by a second so work posted from onCreate runs before the
        // waits below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the rules load ran: it adds the root, GPS and private-DNS entries
        TestSupport.waitFor(() -> MyApp.getInstance().database().getRules().containsKey(1051));
        assertTrue(MyApp.getInstance().database().getRules().containsKey(0));
        assertEquals(activity.getString(R.string.firstlaunch_title_1_new), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button).performClick();
        // The default of true makes this fail if the key was never written, so it proves the click
        // stored false.
        assertFalse(new TinyDB(activity).getBoolean("firstLaunch", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Loading.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // This build shares the process and storage, so it sees the flag the click stored and
        // skips the intro.
        ActivityFirstLaunch later = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();
        assertEquals(Loading.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
        assertTrue(later.findViewById(R.id.title) == null);
    }
}
