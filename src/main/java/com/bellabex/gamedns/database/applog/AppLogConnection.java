package com.bellabex.gamedns.database.applog;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.renneza.dnschanger.Packet;

/**
 * One connection of an AppLog, with the address and port it went to.
 */
@Entity(indices = {@Index("appLogId")})
public class AppLogConnection {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public long appLogId;

    public long time;

    public int version;

    public String ip;

    public int port;

    public AppLogConnection() {
    }

    @Ignore
    public AppLogConnection(long appLogId, Packet packet) {
        this.appLogId = appLogId;
        this.time = packet.time;
        this.version = packet.version;
        this.ip = packet.daddr;
        this.port = packet.dport;
    }

    // The same form as Packet.getSocket: "[ip]:port" for IPv6, "ip:port" otherwise.
    public String getSocket() {
        return (version == 6 ? "[" + ip + "]" : ip) + ":" + port;
    }
}
