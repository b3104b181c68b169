package com.bellabex.gamedns.database.rule;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.bellabex.gamedns.database.app.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule of one uid. traffic false keeps the uid's apps out of the VPN, log true logs their
 * connections. The apps sharing the uid are filled in memory by Database, not stored here.
 */
@Entity
public class Rule {
    @PrimaryKey
    public int uid;

    public String name;

    public boolean system;

    public boolean log;

    public boolean traffic;

    @Ignore
    public List<App> apps = new ArrayList<>();

    @Ignore
    public boolean expanded = false;

    /**
     * Cache of hasInternet: -1 unknown, 0 no, 1 yes.
     */
    @Ignore
    public int internet = -1;

    public Rule(int uid, String name, boolean system, boolean log, boolean traffic) {
        this.uid = uid;
        this.name = name;
        this.system = system;
        this.log = log;
        this.traffic = traffic;
    }

    public String getName() {
        return name;
    }

    public String getPackage() {
        return apps.get(0).packageName;
    }

    // The newest update time of the apps sharing the uid.
    public long getLastUpdate() {
        long lastUpdate = 0;
        for (App app : apps)
            lastUpdate = Math.max(lastUpdate, app.lastUpdate);
        return lastUpdate;
    }

    /**
     * A uid below the first application uid (root, GPS, private DNS and other system uids) counts
     * as having internet. Otherwise one app of the uid holding INTERNET is enough.
     */
    public boolean hasInternet(PackageManager packageManager) {
        if (internet < 0) {
            boolean result = uid < Process.FIRST_APPLICATION_UID;
            for (int i = 0; !result && i < apps.size(); i++)
                result = packageManager.checkPermission(Manifest.permission.INTERNET, apps.get(i).packageName) == PackageManager.PERMISSION_GRANTED;
            internet = result ? 1 : 0;
        }
        return internet == 1;
    }
}
