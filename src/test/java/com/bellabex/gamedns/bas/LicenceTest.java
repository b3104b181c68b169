/*
 * Checks how the stored expire_date preference drives the licence state: an expired date is
 * deleted when Home opens and the pro glow stays hidden, while "0" keeps the glow shown.
 * BaseStart.hasSubscription and Settings.isLicenseActive are checked against future, malformed and
 * same-day dates. Each test writes the date straight into the default shared preferences and reads
 * it back through TinyDB, so both must use one store. When the VPN is listed as running and saved
 * as on, removing the licence also queues one reload request for the service.
 */
package com.bellabex.gamedns.bas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The licence check (expire_date yyyyMMdd, "0" for none). Only these tests set expire_date.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Formats the current time shifted by offsetMillis as yyyyMMdd, so day(0) is today and day(24
     * * 3600 * 1000L) = day(86,400,000) is tomorrow.
     */
    private static String day(long offsetMillis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** The test's own call sets the licence date (TinyDB's store; the app never writes it). */
    private static void expire(String date) {
        // commit() writes synchronously, so the next read in the test already sees the value.
        PreferenceManager.getDefaultSharedPreferences(Vpn.app()).edit().putString("expire_date", date).commit();
    }

    @Test
    public void expiredLicenceIsRemovedAndHomeShowsNoPro() {
        TestSupport.fresh();
        TinyDB tinyDB = new TinyDB(Vpn.app());
        expire("20000101");
        // setup() takes the activity through create, start and resume, which is where the expired
        // date gets checked and removed.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertNull(tinyDB.getString("expire_date", null));
        assertEquals(View.GONE, home.findViewById(R.id.mGlowInner).getVisibility());

        expire("0");
        Home pro = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(View.VISIBLE, pro.findViewById(R.id.mGlowInner).getVisibility());
        assertEquals("0", tinyDB.getString("expire_date", null));
    }

    @Test
    public void dateRules() {
        Context app = Vpn.app();
        TinyDB tinyDB = new TinyDB(app);
        // Before any date is written in this test, there is no subscription.
        assertFalse(BaseStart.hasSubscription(app));
        expire(day(24 * 3600 * 1000L));
        assertTrue(BaseStart.hasSubscription(app));
        assertTrue(Settings.isLicenseActive(app));
        // A string that does not parse as yyyyMMdd is not an active licence.
        expire("not a date");
        assertFalse(Settings.isLicenseActive(app));

        // expiry day itself counts as past (from its midnight); with the VPN running the
        // removal reloads it once
        Vpn.running();
        // The running-service listing plus the saved VPN flag are what make the removal queue a
        // reload.
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, true);
        expire(day(0));
        assertFalse(Settings.isLicenseActive(app));
        assertNull(tinyDB.getString("expire_date", null));
        assertEquals(BlackHoleServices.Command.reload, Vpn.command(Vpn.nextServiceIntent()));
        assertFalse(BaseStart.hasSubscription(app));
        // After the one reload was taken, a second check with no stored date queues nothing more.
        assertNull(Vpn.nextServiceIntent());
    }
}
