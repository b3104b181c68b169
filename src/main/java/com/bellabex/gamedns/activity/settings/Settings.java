/*
 * Holds the preference key names and static read helpers that other screens use to query stored
 * state through TinyDB, and also acts as the settings hub screen. Each helper builds a fresh
 * TinyDB from the given Context, reads one key with a fixed default, and in some cases writes a
 * corrected value back. The activity wires each menu row to its sub-screen, shows the cleaned app
 * version, and runs a one-time guided tour. The tour flag lives in the SharedPreferences file
 * named by Home.PREFS_NAME, not in TinyDB.
 */
package com.bellabex.gamedns.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.ActivityApps;
import com.bellabex.gamedns.activity.ActivityLogs;
import com.bellabex.gamedns.activity.ActivityServers;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Settings extends BaseStart {

    /**
     * The string values below are the stored keys, so renaming a constant is harmless but changing
     * its value leaves previously saved data unread under the new key.
     */
    public static final String SAVE_KEY_POLICY = "policy";
    public static final String SAVE_KEY_TRIAL = "trial";
    public static final String SAVE_KEY_SUBSCRIPTION = "subscription";
    public static final String SAVE_KEY_PASSPROTECION = "Build";
    public static final String SAVE_KEY_AMOUNT_PACKETS = "savekey_autotoggletime";

    public static final String SAVE_KEY_REAL_TIME = "real_time";
    public static final String SAVE_KEY_REAL_TIME_DNS = "real_time_dns";
    public static final String SAVE_KEY_REAL_TIME_LOG = "real_time_log";

    public static final String SAVE_KEY_SHOW_Pro = "show_pro";
    public static final String SAVE_KEY_SHOW_Free = "show_free";
    public static final String SAVE_KEY_SHOW_PUBLIC = "show_public";
    public static final String SAVE_KEY_SHOW_CUSTOM = "show_custom";

    public static final String SAVE_KEY_LOG_CONNECTIONS = "log_connections";
    public static final String SAVE_KEY_LOG_CONNECTIONS_TIME = "log_connections_time";

    public static final String SAVE_KEY_HINT_CANCEL = "hint_cancel_sub";
    public static final String SAVE_KEY_HINT_TRIAL = "hint_trial";
    public static final String SAVE_KEY_ASK_BATTERY = "ask_battery";
    public static final String SAVE_KEY_FIRSTLAUNCH = "firstLaunch";

    public static final String SAVE_KEY_FILTERS_DOWNLOADED = "filters_downloaded";

    public static final String SAVE_KEY_USER_DNS = "user_dns";
    public static final String SAVE_KEY_USER_FILTER = "user_filter";
    public static final String SAVE_KEY_VPN = "enabled";

    public static final String SAVE_KEY_LANGUAGE = "language";

    public static final String SAVE_KEY_BOOT = "device_boot";

    public static final String SAVE_KEY_AUTO_FILTERS = "automatic_filter_updates";
    public static final String SAVE_KEY_PCAP = "pcap";
    public static final String SAVE_KEY_PCAP_RECORD_SIZE = "pcap_record_size";
    public static final String SAVE_KEY_PCAP_FILE_SIZE = "pcap_file_size";
    public static final String SAVE_KEY_VPN_ACCEPTED = "vpn_accepted";

    public static final String SAVE_KEY_NEW_APPS_NOTIFY = "new_apps_notify";
    public static final String SAVE_KEY_NEW_APPS_INTERNET = "new_apps_internet";
    public static final String SAVE_KEY_NEW_APPS_SYSTEM_ALLOW = "new_apps_system_allow";
    public static final String SAVE_KEY_EXCLUDE_APPS = "exclude_apps";
    public static final String SAVE_KEY_SORT_APPS_KEY = "sort_apps_key";
    public static final String SAVE_KEY_SHOW_ALLOWED = "show_allowed";
    public static final String SAVE_KEY_SHOW_BLOCKED = "show_blocked";
    public static final String SAVE_KEY_SHOW_INTERNET = "show_internet";
    public static final String SAVE_KEY_SHOW_NO_INTERNET = "show_no_internet";
    public static final String SAVE_KEY_SHOW_NON_SYSTEM = "show_non_system";
    public static final String SAVE_KEY_SHOW_SYSTEM = "show_system";

    public static final String SAVE_KEY_SHOW_WIFI = "show_wifi";
    public static final String SAVE_KEY_SHOW_MOBILE = "show_mobile";
    public static final String SAVE_KEY_SHOW_ROAMING = "show_roaming";
    public static final String SAVE_KEY_SCAN_AVG = "scan_avg";

    //whitelist and blacklist
    public static final String SAVE_KEY_WHITELIST_DOMAINS = "whitelist_domains";
    //NEW CUSTOM DNS
    public static final String SAVE_KEY_CUSTOM_DNS = "custom_dnsitem";

    /**
     * Opened in onCreate from Home.PREFS_NAME and read again by the tour listener, so
     * showTaptarget must not run before onCreate has assigned it.
     */
    SharedPreferences settings;
    SharedPreferences sharedPrefs;

    /**
     * Defaults to false, so a missing key counts as not accepted.
     */
    public static boolean hasPolicies(@NonNull Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_POLICY, false);
    }

    /**
     * Defaults to true, so start on boot stays on until the user turns it off in SettingsGeneral.
     */
    public static boolean isBoot(@NonNull Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_BOOT, true);
    }

    /**
     * The stored value is returned only if it appears in ActivityServers.amountPackets. Any other
     * value, such as one kept from an older list, is overwritten with the second entry of that
     * array and that entry is returned. The array therefore needs at least two entries.
     */
    public static int getPackets(@NonNull Context context) {
        int packets = new TinyDB(context).getInt(SAVE_KEY_AMOUNT_PACKETS, ActivityServers.amountPackets[1]);
        if (Arrays.asList(ActivityServers.amountPackets).contains(packets))
            return packets;
        else {
            new TinyDB(context).putInt(SAVE_KEY_AMOUNT_PACKETS, ActivityServers.amountPackets[1]);
            return ActivityServers.amountPackets[1];
        }
    }

    /**
     * Any failure while reading or converting the stored object, including a missing or malformed
     * value, yields null, so callers must handle null.
     */
    public static ActivityServers.DNSItem getPrivateDNS(@NonNull Context context) {
        try {
            return (ActivityServers.DNSItem) new TinyDB(context).getObject(SAVE_KEY_USER_DNS, ActivityServers.DNSItem.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Without a subscription this is false whatever is stored; with one, a missing key defaults to
     * true.
     */
    public static boolean isRealTimeProtection(@NonNull Context context) {
        boolean value = false;
        if (hasSubscription(context))
            value = new TinyDB(context).getBoolean(SAVE_KEY_REAL_TIME, true);
        return value;
    }

    /**
     * The stored expiry is either "0", meaning it never expires, or an eight-digit year-month-day
     * string. An empty or missing value means no license.
     */
    public static boolean isLicenseActive(@NonNull Context context) {
        TinyDB tinyDB = new TinyDB(context);
        String expire_date = tinyDB.getString("expire_date", "");
        if (!expire_date.isEmpty()) {
            if (expire_date.equals("0"))
                //"0" means no expiry date
                return true;
            else {
                try {
                    // Parsing gives midnight at the start of the stored day in the default zone,
                    // so the license counts as expired from the first moment of that day, not
                    // after it ends.
                    if (new Date().getTime() > new SimpleDateFormat("yyyyMMdd",
                            Locale.getDefault()).parse(expire_date).getTime()) {
                        //if expired remove
                        tinyDB.removeKey("expire_date");
                        // The stale key is removed before checkProfessional runs, so a later call
                        // takes the empty-string branch instead of parsing again.
                        checkProfessional(context, false, null);
                        return false;
                    } else
                        return true;
                } catch (ParseException ignored) {
                    // An unparseable date returns false but keeps the key, so every later call
                    // parses it and fails again.
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Any stored string counts, including an empty one; only an absent key gives false.
     */
    public static boolean isPassCodeSet(@NonNull Context context) {
        return (new TinyDB(context).getString(SAVE_KEY_PASSPROTECION, null)) != null;
    }

    public static boolean isVPNAccepted(@NonNull Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_VPN_ACCEPTED, false);
    }

    public static boolean isVPNRunning(@NonNull Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_VPN, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Utility.ToolbarUtility.setup(this, getString(R.string.title_settings));

        // Each row opens its screen through the base class's two-argument startActivity rather
        // than the plain framework call.
        findViewById(R.id.general).setOnClickListener(v -> startActivity(true, new Intent(Settings.this, SettingsGeneral.class)));

        findViewById(R.id.protection).setOnClickListener(v -> startActivity(true, new Intent(Settings.this, SettingsProtection.class)));

        findViewById(R.id.support).setOnClickListener(v -> startActivity(true, new Intent(Settings.this, SettingsSupport.class)));

        findViewById(R.id.apps_click).setOnClickListener(v -> startActivity(true, new Intent(Settings.this, ActivityApps.class)));

        findViewById(R.id.log_click).setOnClickListener(v -> startActivity(true, new Intent(Settings.this, ActivityLogs.class)));

        TextView version = findViewById(R.id.version);
        String ver = "v" + getAppVersion();
        version.setText(ver);


        // A missing flag means first visit, so the tour runs until onSequenceFinish stores false.
        settings = getSharedPreferences(Home.PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean("my_first_time_setting", true)) {
            showTaptarget();
        }
    }

    private String getAppVersion() {
        String appVersion = "";
        try {
            appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            // Removes letters and hyphens, so "1.2.3-beta" becomes "1.2.3" and the label reads
            // "v1.2.3". If the package lookup fails, the label is just "v".
            appVersion = appVersion.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    //TapTarget
    public void showTaptarget() {
        // Highlights the app and log rows in order. Neither step can be dismissed by tapping
        // outside, so the sequence ends only by finishing.
        new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(findViewById(R.id.textApp), getString(R.string.taptarget4_title), getString(R.string.taptarget4_sub))
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .id(1),
                        TapTarget.forView(findViewById(R.id.textLogs), getString(R.string.taptarget5_title), getString(R.string.taptarget5_sub))
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .id(2)
                )
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        // Whatever the earlier value was, the flag ends up false once the sequence
                        // finishes, so onCreate skips the tour from then on.
                        settings.edit().putBoolean("my_first_time_setting", true).apply();
                        if (settings.getBoolean("my_first_time_setting", true)) {
                            settings.edit().putBoolean("my_first_time_setting", false).apply();
                        }
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        Log.d("TapTargetView", "Clicked on " + lastTarget.id());
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                }).start();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
