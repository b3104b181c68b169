/*
 * Plain record of one logged network packet. It has an equality test on selected fields, a
 * socket-style destination formatter and a one-line log rendering.
 */
package com.renneza.dnschanger;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Packet {
    public long time;
    public int uid;
    public int version;
    public int protocol;
    public String flags;
    public String saddr;
    public int sport;
    public String daddr;
    public int dport;
    public String data;
    public boolean allowed;

    @Override
    public boolean equals(Object obj) {
        // Only uid, version, protocol, daddr, dport and allowed are compared; time, flags, saddr,
        // sport and data are ignored. daddr must be non-null on this packet.
        if (obj instanceof Packet) {
            Packet p = (Packet) obj;
            return (
                this.uid == p.uid &&
                this.version == p.version &&
                this.protocol == p.protocol &&
                this.daddr.equals(p.daddr) &&
                this.dport == p.dport &&
                this.allowed == p.allowed);
        } else
            return super.equals(obj);
    }

    public String getSocket() {
        return (this.version == 6 ? "[" + this.daddr + "]" : this.daddr) + ":" + this.dport;
    }

    @NonNull
    @Override
    public String toString() {
        // time is treated as epoch milliseconds by new Date and formatted in the device's default
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, HH:mm:ss.SSS", Locale.getDefault());
        return "LOG=u" + this.uid + " v" + this.version + " p" + this.protocol + " " + getSocket() + " " + formatter.format(new Date(this.time));
    }
}
