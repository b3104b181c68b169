/*
 * Runs the speed test of the servers screen over two loopback entries added to Loading.app_servers
 * before each test, Alpha first and Beta second. rows() binds every adapter position into a new
 * view holder and joins each row's title and time text, so the order and the measured times can be
 * compared as one string. scanning() reads the adapter's own flag for a running scan. The first
 * test subscribes, runs a scan and checks the sorted result, then starts a second scan and stops
 * it; the second test shows that without the subscription the speed area stays hidden and nothing
 * is measured.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.model.DNSModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The speed test in Servers, behind the subscription. Loopback servers only: 127.0.0.1
 * answers, 127.255.255.255 fails at once (a time-out row).
 */
@RunWith(RobolectricTestRunner.class)
public class ServersSpeedTest {
    private ActivityServers servers;

    @Before
    public void setUp() {
        // TestSupport.fresh() is called before the two adds, so the servers land on the state it
        // sets up; Alpha is added before Beta, and that is the order rows() reports before any
        // scan has sorted them.
        TestSupport.fresh();
        Loading.app_servers.add(model("Alpha", "127.255.255.255"));
        Loading.app_servers.add(model("Beta", "127.0.0.1"));
    }

    /**
     * Builds a free-type server with only the first IPv4 address set; the second IPv4 and both
     * IPv6 fields are empty strings rather than left unset, as is the description.
     */
    private static DNSModel model(String name, String address) {
        DNSModel model = new DNSModel();
        model.setName(name);
        model.setTypeServer("free");
        model.setIpv4_1(address);
        model.setIpv4_2("");
        model.setIpv6_1("");
        model.setIpv6_2("");
        model.setDescription("");
        return model;
    }

    /** Title and time of each row, as the adapter binds them. */
    private String rows() {
        RecyclerView list = servers.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position with view type 0, so every row
            // is read straight from the adapter whatever the RecyclerView has laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            // Each entry is "title time;", so a row with no time yet still keeps the space, which
            // gives "Alpha ;Beta ;" for an unscanned list.
            rows.append(((TextView) holder.itemView.findViewById(R.id.title)).getText()).append(' ')
                    .append(((TextView) holder.itemView.findViewById(R.id.time)).getText()).append(';');
        }
        return rows.toString();
    }

    private boolean scanning() {
        return ((ActivityServers.ServersAdapter) ((RecyclerView) servers.findViewById(R.id.recyclerView)).getAdapter()).isScanning();
    }

    @Test
    public void pingsShowsTimesSortsByTimeAndStops() throws Exception {
        TestSupport.subscribe();
        servers = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // Idling the main looper lets work posted during setup run before the rows are first read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Alpha ;Beta ;", rows());
        shadowOf(servers).clickMenuItem(R.id.action_speed);
        assertEquals(View.VISIBLE, servers.findViewById(R.id.speedArea).getVisibility());
        servers.findViewById(R.id.p5).performClick();
        // Tapping p5 saves 5 under savekey_autotoggletime in TinyDB.
        assertEquals(5, new TinyDB(servers).getInt("savekey_autotoggletime", 0));

        servers.findViewById(R.id.mScanSlider).performClick();
        // The run counts as finished once the latest toast is the servers_sorted text.
        TestSupport.waitFor(() -> servers.getString(R.string.servers_sorted).equals(ShadowToast.getTextOfLatestToast()));
        // The pattern needs Beta first with a whole number of ms and Alpha second with the
        // timed_out text: the answering server is sorted ahead of the one that failed. Passing
        // rows() as the message shows the actual text when the match fails.
        assertTrue(rows(), rows().matches("Beta \\d+ ms;Alpha " + servers.getString(R.string.timed_out) + ";"));

        // stopped: rows still to finish end without a time-out
        ShadowToast.reset();
        // p60 starts a second run, which the stop tap below interrupts.
        servers.findViewById(R.id.p60).performClick();
        servers.findViewById(R.id.mScanSlider).performClick();
        TextView stop = servers.findViewById(R.id.mScan);
        stop.performClick();
        // The label changes to the stopping text plus "..." straight after the tap, before the
        // scan has ended.
        assertEquals(servers.getString(R.string.stopping) + "...", stop.getText().toString());
        // The wait ends only when the adapter reports that no scan is running.
        TestSupport.waitFor(() -> !scanning());
        assertFalse(rows().contains(servers.getString(R.string.timed_out)));
    }

    @Test
    public void speedTestNeedsSubscription() {
        servers = Robolectric.buildActivity(ActivityServers.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(servers).clickMenuItem(R.id.action_speed);
        // Without the subscription the speed area stays GONE after the menu item, the slider tap
        // starts no scan, and the rows keep their order with no times.
        assertEquals(View.GONE, servers.findViewById(R.id.speedArea).getVisibility());
        servers.findViewById(R.id.mScanSlider).performClick();
        assertFalse(scanning());
        assertEquals("Alpha ;Beta ;", rows());
    }
}
