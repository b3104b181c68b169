/*
 * Holds one server as plain strings, with two IPv4 and two IPv6 address slots, a name, a
 * description and typeServer. Nothing here parses or checks an address, so any field may be null
 * or hold text that is not an address.
 */
package com.bellabex.gamedns.model;

/**
 * A DNS server as the backend hands it out; typeServer is "pro" or "free".
 */
public class DNSModel {

    private String name;
    /**
     * The second IPv4 address, beside ipv4_1. The same pairing applies to ipv6_1 and ipv6_2.
     */
    private String ipv4_1;
    private String ipv4_2;
    private String typeServer;
    private String ipv6_1;
    private String ipv6_2;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpv4_1() {
        return ipv4_1;
    }

    public void setIpv4_1(String ipv4_1) {
        this.ipv4_1 = ipv4_1;
    }

    public String getIpv4_2() {
        return ipv4_2;
    }

    public void setIpv4_2(String ipv4_2) {
        this.ipv4_2 = ipv4_2;
    }

    public String getTypeServer() {
        return typeServer;
    }

    public void setTypeServer(String typeServer) {
        this.typeServer = typeServer;
    }

    public String getIpv6_1() {
        return ipv6_1;
    }

    public void setIpv6_1(String ipv6_1) {
        this.ipv6_1 = ipv6_1;
    }

    public String getIpv6_2() {
        return ipv6_2;
    }

    public void setIpv6_2(String ipv6_2) {
        this.ipv6_2 = ipv6_2;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
