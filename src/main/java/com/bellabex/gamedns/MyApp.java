package com.bellabex.gamedns;

import android.app.Application;

import com.bellabex.gamedns.database.Database;

/**
 * The application: one instance per process, reached through getInstance(). It also loads the
 * tunnel's native library, because the VPN service calls its native methods as soon as it is
 * created.
 */
public class MyApp extends Application {

    private static MyApp instance;
    private Database database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        System.loadLibrary("blackhole");
    }

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Built on first use; the Database constructor starts loading the rules in the background.
     */
    public synchronized Database database() {
        if (database == null)
            database = new Database(this);
        return database;
    }
}
