/*
 * Declares the Room database holding rules, apps, app logs, log connections and resource records,
 * and hands out one shared instance per process, built once under a class lock with double-checked
 * locking.
 */
package com.bellabex.gamedns.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.renneza.dnschanger.database.resourcerecord.ResourceRecord;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecordDao;
import com.bellabex.gamedns.database.app.App;
import com.bellabex.gamedns.database.app.AppDao;
import com.bellabex.gamedns.database.applog.AppLog;
import com.bellabex.gamedns.database.applog.AppLogConnection;
import com.bellabex.gamedns.database.applog.AppLogDao;
import com.bellabex.gamedns.database.rule.Rule;
import com.bellabex.gamedns.database.rule.RuleDao;

@androidx.room.Database(entities = {Rule.class, App.class, AppLog.class, AppLogConnection.class, ResourceRecord.class}, version = 1, exportSchema = false)
public abstract class DatabaseChooser extends RoomDatabase {
    // Volatile so a thread that sees a non-null value also sees the fully built database.
    private static volatile DatabaseChooser INSTANCE;

    public static DatabaseChooser getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (DatabaseChooser.class) {
                if (INSTANCE == null) {
                    // Main-thread queries are allowed, so synchronous DAO calls such as getDNS and
                    // getAppConnections do not throw when made on the UI thread.
                    INSTANCE = Room.databaseBuilder(context, DatabaseChooser.class, "dnschanger_db").allowMainThreadQueries().build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract RuleDao ruleDao();

    public abstract AppDao appDao();

    public abstract AppLogDao appLogDao();

    public abstract ResourceRecordDao resourceRecordDao();
}
