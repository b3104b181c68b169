/*
 * Room entity for a cached DNS answer, stored with its receive time and TTL, plus a check for
 * whether it is still fresh.
 */
package com.renneza.dnschanger.database.resourcerecord;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ResourceRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "ttl")
    public int TTL;

    @ColumnInfo(name = "time")
    public long Time;

    @ColumnInfo(name = "qname")
    public String QName;

    @ColumnInfo(name = "aname")
    public String AName;

    @ColumnInfo(name = "resource")
    public String Resource;

    @NonNull
    @Override
    public String toString() {
        return " q" + QName + " a" + AName + " r" + Resource + " " + "TTL " + TTL;
    }

    public boolean valid(long time) {
        // Time is in milliseconds and TTL in seconds. Example: Time 10000 and TTL 60 expire at
        // 70000, so valid(69999) is true and valid(70000) is false.
        return (this.Time + 1000L * this.TTL) > time;
    }
}
