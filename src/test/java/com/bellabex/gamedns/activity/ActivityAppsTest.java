/*
 * Drives ActivityApps under Robolectric through one long scenario on four fake installed apps,
 * first without the subscription and then with it. Each click waits on the rule executor, and each
 * list check polls the asynchronous filter, so assertions read settled database rows and adapter
 * contents. Preferences the activity writes are checked directly, and pausing is checked for the
 * reload service it starts or does not start.
 */
package com.bellabex.gamedns.activity;

import static com.bellabex.gamedns.TestSupport.drain;
import static com.bellabex.gamedns.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;
import com.bellabex.gamedns.utility.Extra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the installed apps, search, sorts, saved filters, expand, the traffic and log
 * toggles (single and bulk, behind the subscription), the VPN reload on leaving, an app's logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<ActivityApps> controller;
    private ActivityApps activity;
    private RecyclerView list;

    /**
     * setup runs the activity to resumed; rows load in the background, so the list is usable only
     * once its adapter is set and it is visible.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(ActivityApps.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
    }

    private ActivityApps.AppRuleAdapter adapter() {
        return (ActivityApps.AppRuleAdapter) list.getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++)
            names.add(adapter().getAppRule(i).getName());
        return names;
    }

    /** Waits for the (asynchronous) filter to show these rows. */
    private void shows(String... expected) throws Exception {
        // On timeout, compares again with assertEquals so the failure shows both lists instead of
        // only a timeout message.
        try {
            TestSupport.waitFor(() -> names().equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), names());
        }
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Toggles write rules on the serial rule executor; draining it makes their effects
        // readable by the next assertion.
        drain(activity.getApp().database().getRuleExecutor());
    }

    private View row(String name, int id) {
        // Lets the RecyclerView lay out first; a name not shown gives index -1 and no view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(names().indexOf(name)).itemView.findViewById(id);
    }

    private void clickRow(String name, int id) throws Exception {
        row(name, id).performClick();
        drain(activity.getApp().database().getRuleExecutor());
    }

    @Test
    public void appRulesSearchSortFilterAndToggles() throws Exception {
        // Alpha and Beta hold INTERNET, Gamma lacks it and Sys is a system app; the last argument
        // is the update time used by the update sort.
        installApp("com.test.alpha", "Alpha", 10101, true, false, 1000);
        installApp("com.test.beta", "Beta", 10102, true, false, 3000);
        installApp("com.test.gamma", "Gamma", 10103, false, false, 2000);
        installApp("com.test.sys", "Sys", 10104, false, true, 500);
        Database db = TestSupport.database();
        assertTrue(db.getRules().keySet().containsAll(Arrays.asList(0, 1021, 1051, 10101, 10102, 10103, 10104)));
        Vpn.running();
        prefs.edit().putBoolean("enabled", true).apply();

        // without the subscription the toggles do nothing
        open();
        // The default filter shows only non-system apps with internet.
        shows("Alpha", "Beta");
        clickRow("Alpha", R.id.traffic);
        click(R.id.all_traffic);
        click(R.id.all_log);
        // Alpha's traffic is still on, Beta's log is still off, and no excluded app was saved.
        assertTrue(db.getRuleDao().getRule(10101).traffic && !db.getRuleDao().getRule(10102).log);
        assertFalse(prefs.contains("exclude_apps"));
        controller.pause();
        assertNull(shadowOf(app).getNextStartedService());

        TestSupport.subscribe();
        open();
        shows("Alpha", "Beta");
        SearchView search = ReflectionHelpers.getField(activity, "mSearchView");
        // Surrounding space and case are ignored: " BET" still finds Beta.
        search.setQuery(" BET", false);
        shows("Beta");
        search.setQuery("", false);
        shows("Alpha", "Beta");

        click(R.id.radio_update);
        // Beta's update time 3000 puts it before Alpha's 1000, and the choice is saved as sort key
        // 1.
        shows("Beta", "Alpha");
        assertEquals(1, prefs.getInt("sort_apps_key", 0));

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterArea).getVisibility());
        click(R.id.radio_app_name);
        click(R.id.system);
        // Back to name order with system apps included, three system entries join Alpha and Beta.
        shows("Alpha", "Beta", "GPS daemon", "Private DNS", "Root");
        click(R.id.internet);
        // Turning internet off while no-internet is still off leaves no row, and the app bar is
        // hidden.
        shows();
        assertEquals(View.GONE, activity.findViewById(R.id.appBarLayout).getVisibility());
        // No-internet on adds Gamma and Sys; dropping system then leaves Gamma; internet back on
        // gives all three user apps.
        click(R.id.noInternet);
        shows("Gamma", "Sys");
        click(R.id.system);
        shows("Gamma");
        click(R.id.internet);
        shows("Alpha", "Beta", "Gamma");
        assertTrue(prefs.getBoolean("show_no_internet", false) && !prefs.getBoolean("show_system", true));

        clickRow("Alpha", R.id.header);
        assertEquals(View.VISIBLE, row("Alpha", R.id.body).getVisibility());
        clickRow("Alpha", R.id.traffic);
        clickRow("Beta", R.id.log);
        // Turning Alpha's traffic off stores its uid in exclude_apps as a string list.
        assertEquals(Collections.singletonList("10101"), new TinyDB(app).getListString("exclude_apps"));
        assertTrue(!db.getRuleDao().getRule(10101).traffic && db.getRuleDao().getRule(10102).log);
        click(R.id.radio_block_status);
        // The block-status sort puts Alpha, whose traffic is now off, last.
        shows("Beta", "Gamma", "Alpha");

        click(R.id.all_traffic);    // some traffic on: all off
        assertFalse(db.getRuleDao().getRule(10102).traffic || db.getRuleDao().getRule(10103).traffic);
        // With all traffic off, the second press turns it on for every shown app and empties
        // exclude_apps.
        click(R.id.all_traffic);
        assertTrue(db.getRuleDao().getRule(10101).traffic && db.getRuleDao().getRule(10103).traffic);
        assertTrue(new TinyDB(app).getListString("exclude_apps").isEmpty());
        click(R.id.all_log);        // Beta logs: all off
        assertFalse(db.getRuleDao().getRule(10102).log);
        click(R.id.all_log);
        assertTrue(db.getRuleDao().getRule(10101).log && db.getRuleDao().getRule(10103).log);

        // The connections button opens ActivityLogs with the uid passed as a string extra.
        clickRow("Gamma", R.id.appsConnection);
        Intent logs = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogs.class.getName(), logs.getComponent().getClassName());
        assertEquals("10103", logs.getStringExtra(Extra.EXTRA_UID.toString()));
        controller.pause();
        // After rule changes with the subscription, leaving sends BlackHoleServices a reload
        // command.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(BlackHoleServices.Command.reload, reload.getSerializableExtra(BlackHoleServices.EXTRA_COMMAND));
    }
}
