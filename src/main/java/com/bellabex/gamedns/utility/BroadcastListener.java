/*
 * Wraps one configuration-change receiver so that a listener hears only real day/night switches.
 * registerDayModeChanges creates and registers the receiver, and release unregisters it; release
 * must be called before the context goes away.
 */
package com.bellabex.gamedns.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * System broadcasts the VPN service follows. The day/night callback fires when a configuration
 * change flips the night mode.
 */
public class BroadcastListener {

    private final Context context;
    private BroadcastReceiver dayModeReceiver;

    public BroadcastListener(Context context) {
        this.context = context;
    }

    public void registerDayModeChanges(final Listener.DayModeChanged listener) {
        dayModeReceiver = new BroadcastReceiver() {
            private boolean nightMode = Utility.isNightMode(context);

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean night = Utility.isNightMode(BroadcastListener.this.context);
                // Configuration changes also arrive for rotation or locale; comparing with the
                // last mode seen filters them out, so a rotation in night mode leaves night equal
                // to nightMode and nothing fires.
                if (night != nightMode) {
                    nightMode = night;
                    listener.onChange();
                }
            }
        };
        context.registerReceiver(dayModeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    public void release() {
        if (dayModeReceiver != null) {
            context.unregisterReceiver(dayModeReceiver);
            dayModeReceiver = null;
        }
    }
}
