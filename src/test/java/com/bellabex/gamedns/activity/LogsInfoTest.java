package com.bellabex.gamedns.activity;

import static com.bellabex.gamedns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.applog.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.backend.Backend;

/**
 * The logs' info panel: the location of a logged address from the who-is lookup (backend stand-in),
 * "local" for a private address, the error view when the lookup has no answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsInfoTest {
    private ActivityLogs activity;
    private MapView map;

    private static void log(Database db, String address, long time) {
        AppLog appLog = new AppLog();
        appLog.uid = 10301;
        appLog.destination = address;
        appLog.enabled = true;
        appLog.time = time;
        appLog.connectedCount = 1;
        db.getAppLogDao().insert(appLog);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the logs, taps the info button of the row of this address and waits for the lookup's
     * answer (a new screen each time: under Robolectric the panel's later slides end at once and
     * collapse it, which cancels the lookup).
     */
    private void info(String address) throws Exception {
        activity = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        map = activity.findViewById(R.id.openStreetMap);
        map.setUseDataConnection(false);
        RecyclerView list = activity.findViewById(R.id.mApps);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        View stats = null;
        for (int i = 0; stats == null; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.connectionTitle)).getText().toString().equals(address))
                stats = row.findViewById(R.id.connectionStats);
        }
        // the clock stands still until the answer: the panel's slide is not played out
        stats.performClick();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void locationOfPublicAddressLocalAndFailedLookup() throws Exception {
        Backend.start();
        TestSupport.installApp("com.test.gamma", "Gamma", 10301, true, false, 1);
        Database db = TestSupport.database();
        TestSupport.subscribe();
        long now = System.currentTimeMillis();
        Thread insert = new Thread(() -> {
            log(db, "192.0.2.10", now - 1000);
            log(db, "10.1.2.3", now - 2000);
            log(db, "203.0.113.200", now - 3000);
        });
        insert.start();
        insert.join();

        info("192.0.2.10");
        assertEquals("Tokyo, Tokyo, Japan", text(R.id.locationAddress));
        assertEquals(String.format(activity.getString(R.string.location_details_for), "192.0.2.10"), text(R.id.locationTitle));
        assertEquals("Example Transit", text(R.id.locationISP));
        assertEquals(R.drawable.vector_flag_japan, shadowOf(((ImageView) activity.findViewById(R.id.locationFlag)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openStreetMapArea).getVisibility());
        assertEquals(35.68, ((Marker) map.getOverlays().get(0)).getPosition().getLatitude(), 1e-6);
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());

        info("10.1.2.3");
        assertEquals(activity.getString(R.string.local_ip_desc), text(R.id.locationAddress));
        assertEquals(View.GONE, activity.findViewById(R.id.openStreetMapArea).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locationArea).getVisibility());

        // an address the who-is data has no range for
        info("203.0.113.200");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertTrue(activity.findViewById(R.id.locationArea).getVisibility() != View.VISIBLE);
    }
}
