/*
 * Checks that Language.getLocale follows the device locale until a language is saved. Opening
 * ActivityFirstLaunch then applies the saved "fa" both to the activity's resources and to the JVM
 * default locale. getFlag maps country codes to flag drawables in either letter case and falls
 * back to the United Nations flag for unknown or null codes.
 */
package com.bellabex.gamedns.utility.language;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.ActivityFirstLaunch;
import com.bellabex.gamedns.activity.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The chosen language is applied when the intro opens, getLocale, a flag per country code.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Kept so tearDown can restore the process-wide default that the intro activity changes.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    @Test
    public void chosenLanguageAppliedLocaleAndFlags() {
        Locale device = RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
        // With nothing saved, getLocale gives the device's first configured locale.
        assertEquals(device, Language.getLocale(RuntimeEnvironment.getApplication()));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Settings.SAVE_KEY_LANGUAGE, "fa").commit();
        ActivityFirstLaunch intro = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();
        assertEquals("fa", intro.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fa", Locale.getDefault().getLanguage());
        assertEquals("fa", Language.getLocale(intro).getLanguage());

        // "us" and "IR" show that lower-case and upper-case codes both match.
        assertEquals(R.drawable.vector_flag_usa, Language.getFlag("us"));
        assertEquals(R.drawable.vector_flag_iran, Language.getFlag("IR"));
        assertEquals(R.drawable.vector_flag_germany, Language.getFlag("DE"));
        assertEquals(R.drawable.vector_flag_united_nations, Language.getFlag("ZZ"));
        assertEquals(R.drawable.vector_flag_united_nations, Language.getFlag(null));
    }
}
