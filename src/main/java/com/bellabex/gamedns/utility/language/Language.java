package com.bellabex.gamedns.utility.language;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.ConfigurationCompat;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.db.TinyDB;

import java.util.Locale;

/**
 * The app's language: the one stored under Settings.SAVE_KEY_LANGUAGE (a language tag such as
 * "fa" or "en"), else the device's.
 */
public class Language {

    public static void load(Activity activity) {
        Locale locale = getLocale(activity);
        Locale.setDefault(locale);
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.setLocale(locale);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    public static Locale getLocale(Context context) {
        String language = new TinyDB(context).getString(Settings.SAVE_KEY_LANGUAGE, "");
        if (language != null && !language.isEmpty())
            return Locale.forLanguageTag(language);
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The flag of a country code (ISO 3166 alpha-2, any case); the United Nations flag for any
     * other code.
     */
    public static int getFlag(String countryCode) {
        switch (countryCode == null ? "" : countryCode.toUpperCase(Locale.ROOT)) {
            case "US":
                return R.drawable.vector_flag_usa;
            case "GB":
                return R.drawable.vector_flag_united_kingdom;
            case "DE":
                return R.drawable.vector_flag_germany;
            case "FR":
                return R.drawable.vector_flag_france;
            case "NL":
                return R.drawable.vector_flag_netherlands;
            case "CA":
                return R.drawable.vector_flag_canada;
            case "IR":
                return R.drawable.vector_flag_iran;
            default:
                return R.drawable.vector_flag_united_nations;
        }
    }
}
