/*
 * Every field is a String, so numbers, flags and dates arrive as text and callers must convert
 * them. A field the backend leaves out stays null. show_site_info, pc_version, pc_link_update and
 * defult_ads have setters only, so this class offers no way to read them back.
 */
package com.bellabex.gamedns.model;

/**
 * The app settings the backend hands out.
 */
public class Setting {

    /**
     * Names like defult_ads and videoShowHemait are kept as they are. Renaming a field changes the
     * key it maps to, unless the mapping is given some other way.
     */
    private String custom_ads;
    private String ad_tapsel;
    private String show_site_info;
    private String videoAds;
    private String mali;
    private String pc_version;
    private String pc_link_update;
    private String defult_ads;
    private String hamsanAds;
    private String videoShowHemait;
    private String subscribe_date;

    /**
     * These accessors return the raw text, and null when the field was never set.
     */
    public String getCustom_ads() {
        return custom_ads;
    }

    public void setCustom_ads(String custom_ads) {
        this.custom_ads = custom_ads;
    }

    public String getAd_tapsel() {
        return ad_tapsel;
    }

    public void setAd_tapsel(String ad_tapsel) {
        this.ad_tapsel = ad_tapsel;
    }

    public void setShow_site_info(String show_site_info) {
        this.show_site_info = show_site_info;
    }

    public String getVideoAds() {
        return videoAds;
    }

    public void setVideoAds(String videoAds) {
        this.videoAds = videoAds;
    }

    public String getMali() {
        return mali;
    }

    public void setMali(String mali) {
        this.mali = mali;
    }

    public void setPc_version(String pc_version) {
        this.pc_version = pc_version;
    }

    public void setPc_link_update(String pc_link_update) {
        this.pc_link_update = pc_link_update;
    }

    public void setDefult_ads(String defult_ads) {
        this.defult_ads = defult_ads;
    }

    public String getHamsanAds() {
        return hamsanAds;
    }

    public void setHamsanAds(String hamsanAds) {
        this.hamsanAds = hamsanAds;
    }

    public String getVideoShowHemait() {
        return videoShowHemait;
    }

    public void setVideoShowHemait(String videoShowHemait) {
        this.videoShowHemait = videoShowHemait;
    }

    /**
     * subscribe_date is text too, so comparing it as a date needs parsing first.
     */
    public String getSubscribe_date() {
        return subscribe_date;
    }

    public void setSubscribe_date(String subscribe_date) {
        this.subscribe_date = subscribe_date;
    }
}
