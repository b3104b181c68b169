package com.bellabex.gamedns.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the daily housekeeping broadcast (action "<packageName>_housekeeping") that the VPN
 * service receives. Each call replaces the pending one.
 */
public class LicenseActivation {

    public static void registerHousekeeping(Context context) {
        Intent intent = new Intent(context.getPackageName() + "_housekeeping");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
