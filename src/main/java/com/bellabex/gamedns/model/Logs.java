package com.bellabex.gamedns.model;

/**
 * A logged connection picked for copying: the app's name and the address.
 */
public class Logs {

    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
