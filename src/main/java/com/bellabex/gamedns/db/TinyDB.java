package com.bellabex.gamedns.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Small helper over the app's default SharedPreferences. Lists are kept as one string joined
 * with DIVIDER; objects are kept as Gson JSON.
 */
public class TinyDB {

    private static final String DIVIDER = "‚‗‚";

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns defaultValue, which may be null, when nothing is stored under key.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Throws when nothing is stored under key or it cannot be read back as classOfT.
     */
    public Object getObject(String key, Class<?> classOfT) {
        Object value = new Gson().fromJson(preferences.getString(key, ""), classOfT);
        if (value == null)
            throw new NullPointerException("No object stored under " + key);
        return value;
    }

    public void putObject(String key, Object object) {
        preferences.edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * Empty, and mutable, when nothing is stored under key.
     */
    public ArrayList<String> getListString(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), DIVIDER)));
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, TextUtils.join(DIVIDER, list)).apply();
    }

    public ArrayList<Object> getListObject(String key, Class<?> classOfT) {
        Gson gson = new Gson();
        ArrayList<Object> objects = new ArrayList<>();
        for (String json : getListString(key))
            objects.add(gson.fromJson(json, classOfT));
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> list) {
        Gson gson = new Gson();
        ArrayList<String> strings = new ArrayList<>();
        for (Object object : list)
            strings.add(gson.toJson(object));
        putListString(key, strings);
    }

    /**
     * A mutable copy, empty when nothing is stored under key.
     */
    public HashSet<String> getHashSetString(String key) {
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void putHashSetString(String key, HashSet<String> set) {
        preferences.edit().putStringSet(key, set).apply();
    }
}
