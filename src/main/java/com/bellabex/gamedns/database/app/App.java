package com.bellabex.gamedns.database.app;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One installed package. Several packages may share a uid, and so one Rule.
 */
@Entity
public class App {
    public int uid;

    public String appName;

    @NonNull
    @PrimaryKey
    public String packageName;

    public long firstInstall;

    public long lastUpdate;

    // Empty until a hash is recorded; Database.addApp clears it again after an update.
    public String sha256 = "";

    public App(int uid, String appName, @NonNull String packageName, long firstInstall, long lastUpdate) {
        this.uid = uid;
        this.appName = appName;
        this.packageName = packageName;
        this.firstInstall = firstInstall;
        this.lastUpdate = lastUpdate;
    }

    // Apps are the same package, so a rule's list can replace an entry by remove and add.
    @Override
    public boolean equals(Object obj) {
        return obj instanceof App && packageName.equals(((App) obj).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
