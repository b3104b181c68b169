/*
 * Stand-in for the PushPole push SDK: only the members the app calls. No push service is
 * contacted; the id is made once per install and kept in the stand-in's own preferences.
 */
package com.pushpole.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushPole {

    private static final String PREFS = "pushpole_standin";

    public static void initialize(Context context, boolean showDialog) {
        getId(context);
    }

    public static String getId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = "pid_" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
