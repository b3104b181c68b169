package com.bellabex.gamedns.database.applog;

import androidx.room.Embedded;
import androidx.room.Ignore;
import androidx.room.Relation;

import java.util.List;

/**
 * An AppLog with its connections, as AppLogDao.getAppConnections returns it.
 */
public class AppConnection {
    @Embedded
    public AppLog appLog;

    @Relation(parentColumn = "id", entityColumn = "appLogId")
    public List<AppLogConnection> appLogConnections;

    // Whether the row shows its first and last time.
    @Ignore
    public boolean connectedShown = false;

    /**
     * The address itself, or for a domain the address of its latest connection.
     */
    public String getIP() {
        if (!appLog.isDomain)
            return appLog.destination;
        AppLogConnection latest = null;
        for (AppLogConnection connection : appLogConnections)
            if (latest == null || connection.time > latest.time)
                latest = connection;
        return latest != null ? latest.ip : appLog.destination;
    }

    public long getLastTime() {
        return appLog.time;
    }

    public long getFirstTime() {
        long first = appLog.time;
        for (AppLogConnection connection : appLogConnections)
            first = Math.min(first, connection.time);
        return first;
    }

    public int getConnectedCount() {
        return appLog.connectedCount;
    }
}
