package com.bellabex.gamedns.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the theme choice Home's switch stores.
 */
public class SharePreferenceUtils {

    private static final String KEY_THEME = "theme";
    private final SharedPreferences preferences;

    private SharePreferenceUtils(Context context) {
        preferences = context.getSharedPreferences("theme_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A light wrapper, so a new one per call reads the same stored value.
     */
    public static SharePreferenceUtils getInstance(Context context) {
        return new SharePreferenceUtils(context);
    }

    public boolean getTheme() {
        return preferences.getBoolean(KEY_THEME, false);
    }

    public void setTheme(boolean theme) {
        preferences.edit().putBoolean(KEY_THEME, theme).apply();
    }
}
