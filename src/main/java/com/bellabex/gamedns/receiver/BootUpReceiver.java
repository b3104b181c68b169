package com.bellabex.gamedns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.service.BlackHoleServices;

/**
 * After boot, starts the VPN again when start on boot is on and the VPN was running.
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && Settings.isBoot(context) && Settings.isVPNRunning(context))
            BlackHoleServices.start("Device boot", context);
    }
}
