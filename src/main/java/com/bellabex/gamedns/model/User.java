/*
 * Every field is a String and most have only a setter. Code holding a User can read back only
 * versionCode and subscribe. The other fields are filled so the object can be written out.
 */
package com.bellabex.gamedns.model;

/**
 * This device's user record as the backend hands it out.
 */
public class User {

    private String deviceID;
    private String pushID;
    private String infoPhone;
    private String date;
    /**
     * stutos is kept under this name, and its setter is setStutos.
     */
    private String stutos;
    private String app;
    private String versionCode;
    private String adsShow;
    private String type;
    private String os;
    private String subscribe;

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public void setInfoPhone(String infoPhone) {
        this.infoPhone = infoPhone;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStutos(String stutos) {
        this.stutos = stutos;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /**
     * The version code is text, so numeric comparison needs parsing.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setAdsShow(String adsShow) {
        this.adsShow = adsShow;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }
}
