/*
 * Lets the user open system notification settings, manage battery optimisation, and toggle start
 * on boot. Choosing the battery row marks a pending check; the check runs in onResume, when the
 * user returns from the system screen. If the exemption changed, onPause reloads
 * BlackHoleServices. The boot switch saves the preference and also enables or disables the boot
 * receiver component.
 */
package com.bellabex.gamedns.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.bas.BaseActivity;
import com.bellabex.gamedns.receiver.BootUpReceiver;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.utility.CustomDialog;
import com.bellabex.gamedns.utility.Utility;

public class SettingsGeneral extends BaseActivity {
    /**
     * reloadService is set in onResume and used in onPause; optimiseBattery marks that the system
     * battery screen was opened; oldOptimiseBattery is the exemption state last seen.
     */
    private boolean reloadService = false, optimiseBattery = false, oldOptimiseBattery = false;


    private SwitchMaterial switchBattery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);
        Utility.ToolbarUtility.setup(this, getString(R.string.general));


        initNotifications();
        initBattery();
        initStartup();

        findViewById(R.id.alwaysVpn_click).setOnClickListener(v -> {
            // Opens the system VPN settings through a raw action string, where always-on VPN can
            // be set.
            Intent intent = new Intent("android.net.vpn.SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // Only runs after openOptimiseScreen started the system screen. It compares the state from
        // before with the current one: for example, old false and now true sets reloadService to
        // true.
        if (optimiseBattery) {
            optimiseBattery = false;
            reloadService = this.oldOptimiseBattery != Utility.isIgnoringBatteryOptimizations(this);
            this.oldOptimiseBattery = Utility.isIgnoringBatteryOptimizations(this);
        }

        // Syncs the switch to the real system state on every resume, since the switch itself never
        // stores a value.
        switchBattery.setChecked(Utility.isIgnoringBatteryOptimizations(this));

    }

    @Override
    public void onPause() {
        super.onPause();
        if (reloadService) {
            reloadService = false;
            // Runs on pause rather than on resume so the service restarts once, after the user has
            // left this screen.
            BlackHoleServices.reload("Change in Excluded Apps", this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    private void initNotifications() {
        // The per-app notification settings action only exists from Android O, so the row is
        // hidden on older versions.
        findViewById(R.id.notificationArea).setVisibility((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? View.VISIBLE : View.GONE);

        findViewById(R.id.notifications).setOnClickListener(v -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException ex) {
                // Falls back first to the general settings screen, then to this app's details
                // page; a failure in that last step is not caught.
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException ignored) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);

                }
            }
        });
    }

    private void initBattery() {
        switchBattery = findViewById(R.id.switchBattery);

        oldOptimiseBattery = Utility.isIgnoringBatteryOptimizations(this);

        findViewById(R.id.batteryArea).setVisibility(View.VISIBLE);

        switchBattery.setOnClickListener(v -> {
            // A tap flips the switch first, so it is put back to the last known state. The row
            // handler then decides, and onResume shows the real result.
            switchBattery.setChecked(oldOptimiseBattery);
            findViewById(R.id.battery).performClick();
        });

        findViewById(R.id.battery).setOnClickListener(v -> {
            // Already exempt: opens the system list directly so the user can undo it. Not exempt:
            // explains first and opens the list only on confirmation.
            if (Utility.isIgnoringBatteryOptimizations(SettingsGeneral.this))
                openOptimiseScreen();
            else
                new CustomDialog(this)
                        .setTitle(getString(R.string.settings_title_battery_v2))
                        .setMessage(getString(R.string.settings_desc_battery))
                        .setPositiveButton(getString(R.string.optimise), (dialog, which) -> openOptimiseScreen()
                        )
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
        });
    }

    public void openOptimiseScreen() {
        try {
            // Set before starting, so onResume runs the comparison. If no activity handles the
            // intent, it is cleared again and nothing reloads.
            optimiseBattery = true;
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            optimiseBattery = false;
        }
    }

    private void initStartup() {
        ComponentName componentName = new ComponentName(this, BootUpReceiver.class);
        SwitchMaterial switchMaterial = findViewById(R.id.switchDeviceBoot);
        switchMaterial.setChecked(Settings.isBoot(this));
        switchMaterial.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // tinyDB comes from BaseActivity. Saving the key keeps Settings.isBoot in step with
            // the receiver state set below.
            tinyDB.putBoolean(Settings.SAVE_KEY_BOOT, isChecked);
            // DONT_KILL_APP keeps the running process alive when the receiver component is
            // switched.
            getPackageManager().setComponentEnabledSetting(componentName,
                    isChecked ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

        });

        findViewById(R.id.deviceBoot).setOnClickListener(v -> switchMaterial.performClick());
    }
}
