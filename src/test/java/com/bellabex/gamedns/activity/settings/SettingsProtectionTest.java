/*
 * Checks the real-time protection switches of SettingsProtection and the rule and notice a newly
 * added app gets from them. add() installs a package with or without the internet permission,
 * passes it to db.addApp, drains the rule executor so the rule is written, then reports whether a
 * notification with id uid + 13000 was posted and reads the rule back by uid. The single test goes
 * through three phases: without the subscription, taps save nothing and new apps get traffic on,
 * log off and no notice; after subscribing, the defaults are shown, changed and saved, and they
 * change the next app's rule; with real-time turned off, new apps get the first phase's rule
 * again.
 */
package com.bellabex.gamedns.activity.settings;

import static com.bellabex.gamedns.TestSupport.drain;
import static com.bellabex.gamedns.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.rule.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Real-time protection and its DNS and log switches, saved and behind the subscription;
 * the rule a newly added app gets follows them, and a new app with internet is announced.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The switches are saved in the application's default shared preferences under the Settings
     * keys checked below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Database db;

    private SettingsProtection open() {
        // Each call builds a new activity, so the switches show whatever was saved at that point.
        return Robolectric.buildActivity(SettingsProtection.class).setup().get();
    }

    private static boolean checked(SettingsProtection activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /** Installs and adds an app; the rule it got, and whether the new-app notice was posted. */
    private Rule add(String packageName, int uid, boolean internet, boolean[] notified) throws Exception {
        installApp(packageName, packageName, uid, internet, false, 1);
        db.addApp(packageName, false);
        // Draining the executor first makes sure the rule and any notice exist before they are
        // read.
        drain(db.getRuleExecutor());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice id is the uid plus 13000, so the app with uid 10302 is checked under 23302.
        notified[0] = shadowOf(nm).getNotification(uid + 13000) != null;
        return db.getRuleDao().getRule(uid);
    }

    @Test
    public void realTimeSwitchesAreSavedAndSetNewAppRules() throws Exception {
        db = TestSupport.database();
        // The notification permission is granted so that a missing notice comes from the switches
        // rather than from the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        boolean[] notified = new boolean[1];

        SettingsProtection activity = open();
        // Without the subscription the real-time switch is GONE, and the taps on the mobile and
        // real-time rows leave both keys unsaved.
        assertEquals(View.GONE, activity.findViewById(R.id.mSwitchRealTime).getVisibility());
        activity.findViewById(R.id.mRealTimeMobile).performClick();
        activity.findViewById(R.id.mRealTime).performClick();
        assertFalse(prefs.contains(Settings.SAVE_KEY_REAL_TIME_LOG) || prefs.contains(Settings.SAVE_KEY_REAL_TIME));
        Rule rule = add("com.test.free", 10301, true, notified);
        // With nothing saved, the new app gets traffic on, log off and no notice.
        assertTrue(rule.traffic && !rule.log && !notified[0]);

        TestSupport.subscribe();
        activity = open();
        // Once subscribed, real-time and DNS show as on by default and log as off.
        assertTrue(checked(activity, R.id.mSwitchRealTime) && checked(activity, R.id.mSwitchDNS));
        assertFalse(checked(activity, R.id.mSwitchLog));
        // The wifi row turns DNS off and the mobile row turns log on; each key is read with the
        // opposite default, so a key that was never saved fails the check.
        activity.findViewById(R.id.mRealTimeWifi).performClick();
        activity.findViewById(R.id.mRealTimeMobile).performClick();
        assertFalse(prefs.getBoolean(Settings.SAVE_KEY_REAL_TIME_DNS, true));
        assertTrue(prefs.getBoolean(Settings.SAVE_KEY_REAL_TIME_LOG, false));

        activity = open();
        assertFalse(checked(activity, R.id.mSwitchDNS));
        assertTrue("log switch shows the saved value", checked(activity, R.id.mSwitchLog));
        rule = add("com.test.new", 10302, true, notified);
        // With DNS off and log on, the new app gets traffic off, log on and a notice, since it has
        // internet.
        assertTrue(!rule.traffic && rule.log && notified[0]);
        add("com.test.offline", 10303, false, notified);
        // The same array is overwritten on each add, so this reads the offline app's result only.
        assertFalse("no internet, no notice", notified[0]);

        // Turning real-time off saves false and hides its area; the next app then gets traffic on,
        // log off and no notice, and its rule is still present in db.getRules() under its uid.
        activity.findViewById(R.id.mRealTime).performClick();
        assertFalse(prefs.getBoolean(Settings.SAVE_KEY_REAL_TIME, true));
        assertEquals(View.GONE, activity.findViewById(R.id.mRealTimeArea).getVisibility());
        rule = add("com.test.later", 10304, true, notified);
        assertTrue(rule.traffic && !rule.log && !notified[0]);
        assertNotNull(db.getRules().get(10304));
    }
}
