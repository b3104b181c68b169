package com.bellabex.gamedns.database.applog;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.renneza.dnschanger.Packet;

/**
 * The connections of one uid to one destination, merged while they follow each other closely.
 * time is the last connection's time and connectedCount the number of connections.
 */
@Entity
public class AppLog {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public int uid;

    // The domain name when isDomain, otherwise the IP address.
    public String destination;

    public boolean isDomain;

    public boolean enabled;

    public long time;

    public int connectedCount;

    public AppLog() {
    }

    /**
     * dns is the domain the packet's address was resolved from, null when none is known, or the
     * address itself when the lookup failed.
     */
    @Ignore
    public AppLog(Packet packet, String dns) {
        this.uid = packet.uid;
        this.isDomain = dns != null && !dns.equals(packet.daddr);
        this.destination = isDomain ? dns : packet.daddr;
        this.enabled = packet.allowed;
        this.time = packet.time;
        this.connectedCount = 1;
    }

    public String getDestination() {
        return destination;
    }
}
