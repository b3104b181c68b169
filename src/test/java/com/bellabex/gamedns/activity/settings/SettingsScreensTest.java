/*
 * Drives the settings hub and the general, support and about screens through their views. click()
 * taps a view, idles the main looper and returns the next started activity's intent, or null if
 * none was started; screen() reduces that to the started class name. version() sets the installed
 * version name before a screen is built, and tearDown restores the static Home.linkMali that the
 * links test changes. The tests cover the hub's targets, version text and one-time tour; the
 * general screen's notification, always-on, battery and boot rows; the support and about links;
 * and the web fallback for rating when no store app can open the market link.
 */
package com.bellabex.gamedns.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.activity.AboutActivity;
import com.bellabex.gamedns.activity.ActivityApps;
import com.bellabex.gamedns.activity.ActivityLogs;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.receiver.BootUpReceiver;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * The settings hub, general settings, support and about, through their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void tearDown() {
        // Home.linkMali is static, so the value set by supportAndAboutLinks would otherwise stay
        // for the tests run after it.
        Home.linkMali = "false";
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling lets any work posted by the click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so each click is checked against
        // its own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Activity activity, int id) {
        return click(activity, id).getComponent().getClassName();
    }

    /** The installed version name; the screens show it without letters and hyphens. */
    private static void version(String name) {
        // Changes the package info held by the package manager for the app's own package; screens
        // read the version when created, so this has to come before they are built.
        shadowOf(Vpn.app().getPackageManager()).getInternalMutablePackageInfo(Vpn.app().getPackageName()).versionName = name;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void hubOpensScreensShowsVersionAndTourOnce() {
        // "2.1.3-beta" is shown on the hub as "v2.1.3".
        version("2.1.3-beta");
        Settings hub = Robolectric.buildActivity(Settings.class).setup().get();
        // A first opening shows the tour as a TapTargetView in the decor view.
        assertNotNull(TestSupport.find(hub.getWindow().getDecorView(), TapTargetView.class::isInstance));
        assertEquals(SettingsGeneral.class.getName(), screen(hub, R.id.general));
        assertEquals(SettingsProtection.class.getName(), screen(hub, R.id.protection));
        assertEquals(SettingsSupport.class.getName(), screen(hub, R.id.support));
        assertEquals(ActivityApps.class.getName(), screen(hub, R.id.apps_click));
        assertEquals(ActivityLogs.class.getName(), screen(hub, R.id.log_click));
        assertEquals("v2.1.3", text(hub, R.id.version));

        // commit() writes my_first_time_setting as false at once, so the next hub built skips the
        // tour.
        hub.getSharedPreferences(Home.PREFS_NAME, 0).edit().putBoolean("my_first_time_setting", false).commit();
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertNull(TestSupport.find(again.getWindow().getDecorView(), TapTargetView.class::isInstance));
    }

    @Test
    public void generalNotificationsBatteryBootAndAlwaysOn() {
        Context app = Vpn.app();
        ActivityController<SettingsGeneral> controller = Robolectric.buildActivity(SettingsGeneral.class).setup();
        SettingsGeneral general = controller.get();

        Intent notifications = click(general, R.id.notifications);
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
        // The always-on row opens the android.net.vpn.SETTINGS action.
        assertEquals("android.net.vpn.SETTINGS", click(general, R.id.alwaysVpn_click).getAction());

        // not exempt: a dialog first, its positive button opens the system screen
        assertNull(click(general, R.id.switchBattery));
        // The tap starts nothing and leaves the switch unchecked; only the dialog appears.
        assertFalse(((CompoundButton) general.findViewById(R.id.switchBattery)).isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system battery optimization screen.
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(general).getNextStartedActivity().getAction());

        // the user grants the exemption there while the VPN runs: on return the switch shows it,
        // and leaving reloads the VPN once
        Vpn.running();
        // SAVE_KEY_VPN set to true with Vpn.running() makes the VPN active, and the exemption is
        // then granted in PowerManager.
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_VPN, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause();
        // A pause before the screen has seen the change sends nothing.
        assertNull(Vpn.nextServiceIntent());
        controller.resume();
        assertTrue(((CompoundButton) general.findViewById(R.id.switchBattery)).isChecked());
        controller.pause();
        // After the resume shows the exemption, the next pause sends reload once; the resume and
        // pause after it send nothing more.
        assertEquals(BlackHoleServices.Command.reload, Vpn.command(Vpn.nextServiceIntent()));
        controller.resume().pause();
        assertNull(Vpn.nextServiceIntent());
        // exempt already: the row opens the system screen directly
        controller.resume();
        // Now that the app is exempt, the battery row opens the system screen with no dialog.
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(general, R.id.battery).getAction());

        // start on boot: on by default; the row turns the flag and the receiver off, then on
        CompoundButton boot = general.findViewById(R.id.switchDeviceBoot);
        ComponentName receiver = new ComponentName(app, BootUpReceiver.class);
        assertTrue(boot.isChecked());
        // Each tap of the boot row flips the saved flag and the BootUpReceiver component's enabled
        // state together.
        general.findViewById(R.id.deviceBoot).performClick();
        assertFalse(Settings.isBoot(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        general.findViewById(R.id.deviceBoot).performClick();
        assertTrue(Settings.isBoot(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void supportAndAboutLinks() {
        String pkg = Vpn.app().getPackageName();
        SettingsSupport support = Robolectric.buildActivity(SettingsSupport.class).setup().get();
        // Feedback is a SENDTO intent on the mailto address from the mail_id string.
        Intent mail = click(support, R.id.lrFeedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + support.getString(R.string.mail_id), mail.getDataString());
        assertEquals("https://www.app.example/policy?id=" + pkg, click(support, R.id.lrPolicy).getDataString());
        assertEquals("market://details?id=" + pkg, click(support, R.id.lrRate).getDataString());
        // Share wraps an inner intent in a chooser, and that inner intent's EXTRA_TEXT begins with
        // the share body string.
        Intent share = click(support, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(support.getString(R.string.settings_support_share_body)));
        assertEquals("https://www.app.example", click(support, R.id.website_2).getDataString());
        // With Home.linkMali at its restored value, the extra row stays GONE.
        assertEquals(View.GONE, support.findViewById(R.id.mali).getVisibility());

        // Once a link is set, a new support screen shows the row, and tapping it opens that same
        // link.
        Home.linkMali = "https://127.0.0.1/extra";
        SettingsSupport withLink = Robolectric.buildActivity(SettingsSupport.class).setup().get();
        assertEquals(View.VISIBLE, withLink.findViewById(R.id.mali).getVisibility());
        assertEquals(Home.linkMali, click(withLink, R.id.mali).getDataString());

        version("1.4.2-beta");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about screen shows the version without the "v" prefix: "1.4.2-beta" gives "1.4.2".
        assertEquals("1.4.2", text(about, R.id.app_version));
        assertEquals("market://details?id=" + pkg, click(about, R.id.appMarket).getDataString());
        assertEquals(about.getString(R.string.telegram_link), click(about, R.id.contact).getDataString());
        assertEquals("https://gamedns.example", click(about, R.id.website).getDataString());
        assertEquals("mailto:" + about.getString(R.string.mail_id), click(about, R.id.email).getDataString());
        assertEquals("https://youtube.com/@example_channel", click(about, R.id.yotube).getDataString());
    }

    @Test
    public void rateFallsBackToWebPageWithoutStore() throws Exception {
        // a browser but no store app: market:// cannot be opened
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(Vpn.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Vpn.app().getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(Vpn.app()).checkActivities(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("https://play.google.com/store/apps/details?id=" + about.getPackageName(),
                click(about, R.id.appMarket).getDataString());
    }
}
