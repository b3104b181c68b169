package com.bellabex.gamedns.notification;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * A notification's weight, as a NotificationCompat priority (below API 26) and as a channel
     * importance (API 26 and up).
     */
    public enum Priority {
        DEFAULT(NotificationCompat.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT),
        LOW(NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW);

        private final int below24;
        private final int aboveAnd24;

        Priority(int below24, int aboveAnd24) {
            this.below24 = below24;
            this.aboveAnd24 = aboveAnd24;
        }

        public int getBelow24() {
            return below24;
        }

        public int getAboveAnd24() {
            return aboveAnd24;
        }
    }
}
