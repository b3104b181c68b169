/*
 * Shows the real-time protection switch and its two sub-options, each saved under its own TinyDB
 * key. Every change is accepted only while hasSubsRun, from BaseStart, is true; otherwise the
 * sub-switches are forced back to unchecked. The sub-switches only count while the main switch is
 * on, and their area is hidden when it is off.
 */
package com.bellabex.gamedns.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.utility.Utility;

public class SettingsProtection extends BaseStart {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_protection);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_protection));


        initRealTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears toasts kept by Utility.ToastUtility, such as the long note shown from this
        // screen.
        Utility.ToastUtility.clear();
    }

    private void initRealTime() {
        SwitchMaterial switchRealTime = findViewById(R.id.mSwitchRealTime);
        // The stored value is applied before the listener below is attached, so this first
        // setChecked writes nothing back.
        switchRealTime.setChecked(Settings.isRealTimeProtection(this));
        switchRealTime.setVisibility(hasSubsRun ? View.VISIBLE : View.GONE);
        switchRealTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (hasSubsRun) {
                tinyDB.putBoolean(Settings.SAVE_KEY_REAL_TIME, isChecked);
                findViewById(R.id.mRealTimeArea).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        SwitchMaterial switchDNS = findViewById(R.id.mSwitchDNS);
        SwitchMaterial switchLog = findViewById(R.id.mSwitchLog);
        // The DNS option defaults to on but shows checked only while real-time protection is on.
        switchDNS.setChecked(
                switchRealTime.isChecked() && tinyDB.getBoolean(Settings.SAVE_KEY_REAL_TIME_DNS, true)
        );
        // When real-time protection is off, the log switch keeps its layout default instead of the
        // stored value.
        if (switchRealTime.isChecked()) {
            switchLog.setChecked(tinyDB.getBoolean(Settings.SAVE_KEY_REAL_TIME_LOG, false));
        }
        findViewById(R.id.mRealTimeArea).setVisibility(switchRealTime.isChecked() ? View.VISIBLE : View.GONE);

        // The row forwards to the switch, so both share one saving path.
        findViewById(R.id.mRealTimeWifi).setOnClickListener(v -> {
            if (hasSubsRun)
                switchDNS.performClick();
        });

        switchDNS.setOnClickListener(v -> {
            // isChecked already holds the new state, because a click toggles the switch before
            // this listener runs.
            if (hasSubsRun && switchRealTime.isChecked()) {
                tinyDB.putBoolean(Settings.SAVE_KEY_REAL_TIME_DNS, switchDNS.isChecked());
                // The note appears when DNS detection is turned off while the log option stays on.
                if (!switchDNS.isChecked() && switchLog.isChecked()) {
                    Toast toast = Utility.ToastUtility.create(this, getString(R.string.note_realtime_detection));
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // Reverts the toggle the click has just made, so nothing is saved when the
                // condition fails.
                switchDNS.setChecked(false);
            }
        });

        findViewById(R.id.mRealTimeMobile).setOnClickListener(v -> {
            if (hasSubsRun)
                switchLog.performClick();
        });

        switchLog.setOnClickListener(v -> {
            if (hasSubsRun && switchRealTime.isChecked()) {
                tinyDB.putBoolean(Settings.SAVE_KEY_REAL_TIME_LOG, switchLog.isChecked());
            } else {
                switchLog.setChecked(false);
            }
        });

        // The main switch is hidden without a subscription, so this row is the only way to reach
        // it, and it checks hasSubsRun as well.
        findViewById(R.id.mRealTime).setOnClickListener(v -> {
            if (hasSubsRun)
                switchRealTime.performClick();
        });
    }


}
