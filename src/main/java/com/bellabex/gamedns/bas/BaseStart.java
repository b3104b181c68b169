package com.bellabex.gamedns.bas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.service.BlackHoleServices;

/**
 * Base of the screens with Pro features. hasSubsRun is the licence state read once in onCreate,
 * before the subclass builds its views.
 */
public class BaseStart extends BaseActivity {

    protected boolean hasSubsRun = false;
    /**
     * Leaving the screen fades out unless a subclass clears this.
     */
    protected boolean backAnim = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasSubsRun = hasSubscription(this);
    }

    public void startActivity(boolean anim, Intent intent) {
        startActivity(intent);
        if (anim) overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        if (backAnim) overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * The licence check: true only while expire_date is "0" or a day still ahead.
     */
    public static boolean hasSubscription(@NonNull Context context) {
        return Settings.isLicenseActive(context);
    }

    /**
     * Called by Settings.isLicenseActive once, right after an expired date was removed
     * (active false). A running VPN is reloaded so the Pro-only rules stop applying. It never
     * sets or extends the licence.
     */
    public static void checkProfessional(@NonNull Context context, boolean active, Runnable onChecked) {
        if (!active)
            BlackHoleServices.reload("License expired", context);
        if (onChecked != null)
            onChecked.run();
    }
}
