/*
 * Drives BlackHoleServices through Robolectric the way the system would run it. Boot and
 * user-switch broadcasts, reload requests and network callbacks decide when a tunnel is built or
 * closed. Package, alarm and notification paths are checked against the database and the
 * activities started. Each test resets state, grants notification permission, clears the VPN
 * prepare result and chooses a server, then creates the service with Vpn.create, which also lists
 * it as running; tearDown destroys it. Tunnels the service opens are read back through Tunnel.last
 * and Tunnel.all, and raw IPv4 packets written into a tunnel end up as DNS records and log rows.
 */
package com.bellabex.gamedns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.activity.ActivityApps;
import com.bellabex.gamedns.activity.ActivityLogs;
import com.bellabex.gamedns.activity.ActivityServers;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.db.TinyDB;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import stubs.device.ShadowConnectionOwner;
import stubs.device.Tunnel;

/**
 * The service's upkeep, boot and the tunnel, through the service and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackHoleServicesTest {
    private TinyDB tinyDB;
    private ServiceController<BlackHoleServices> service;

    @Before
    public void setUp() {
        TestSupport.fresh();
        // A null prepare result means VpnService.prepare reports no consent is needed, so the
        // service can establish the tunnel.
        ShadowVpnService.setPrepareResult(null);
        // Granted so the service can post the foreground notification that the housekeeping test
        // later inflates.
        shadowOf(Vpn.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tinyDB = new TinyDB(Vpn.app());
        // Server 1's IPv6 is what the first tunnel records; the reload test switches to server 2
        // to force a rebuild.
        Vpn.choose(Vpn.server(1, "2001:db8::53"));
    }

    @After
    public void tearDown() {
        // Guarded because a test can end before it creates the service.
        if (service != null) service.destroy();
    }

    @Test
    public void bootStartsVpnOnlyWhenBootStartOnAndVpnWasRunning() throws Exception {
        // Only the third broadcast, with both "enabled" and "device_boot" true, asks for the
        // service.
        tinyDB.putBoolean("enabled", true);
        tinyDB.putBoolean("device_boot", false);
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(Vpn.nextServiceIntent());

        tinyDB.putBoolean("device_boot", true);
        tinyDB.putBoolean("enabled", false);
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(Vpn.nextServiceIntent());

        tinyDB.putBoolean("enabled", true);
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.start, Vpn.command(start));
        // Handing that start intent to a newly created service opens a tunnel.
        service = Vpn.create(start);
        assertNotNull(Tunnel.last());
    }

    @Test
    public void reloadRebuildsOnlyOnChangeAndNetworkChangeReloads() throws Exception {
        service = Vpn.create(Vpn.intent(BlackHoleServices.Command.start));
        Tunnel first = Tunnel.last();
        int tunnels = Tunnel.all().size();
        // A reload with the same server builds no tunnel and leaves the first one open.
        Vpn.run(service, Vpn.intent(BlackHoleServices.Command.reload));
        assertEquals(tunnels, Tunnel.all().size());
        assertFalse(first.isClosed());

        // Choosing a different server makes the next reload build a new tunnel and close the old
        // one.
        Vpn.choose(Vpn.server(2, "2001:db8::54"));
        Vpn.run(service, Vpn.intent(BlackHoleServices.Command.reload));
        assertEquals(tunnels + 1, Tunnel.all().size());
        assertTrue(first.isClosed());
        // A leading slash is stripped and both sides are parsed, so the comparison does not depend
        // on how the IPv6 address is written out.
        assertEquals(InetAddress.getByName("2001:db8::54"), InetAddress.getByName(Tunnel.last().dnsServers.get(0).replace("/", "")));

        // mobile to Wi-Fi
        TestSupport.connect(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager cm = (ConnectivityManager) Vpn.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling onAvailable on every registered callback plays the arrival of the new network;
        // the service answers by asking for a reload.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(null);
        Intent reload = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.reload, Vpn.command(reload));
        Vpn.run(service, reload);
        // Running that reload builds one more tunnel.
        assertEquals(tunnels + 2, Tunnel.all().size());
    }

    @Test
    public void userBackgroundStopsTunnelAndForegroundStartsItAgain() throws Exception {
        service = Vpn.create(Vpn.intent(BlackHoleServices.Command.start));
        Tunnel first = Tunnel.last();
        // Switching away from the user stops the tunnel but leaves "enabled" true, which is why
        // the foreground switch can start it again.
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        Intent stop = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.stop, Vpn.command(stop));
        Vpn.run(service, stop);
        assertTrue(first.isClosed());
        assertTrue(tinyDB.getBoolean("enabled", false));

        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        Intent start = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.start, Vpn.command(start));
        Vpn.run(service, start);
        // The start builds a new tunnel, and that tunnel is open.
        assertTrue(Tunnel.last() != first && !Tunnel.last().isClosed());
    }

    @Test
    public void packagesHousekeepingAndNotificationButtons() throws Exception {
        Database db = TestSupport.database();
        // Waits for the database's resource-record cleaning to finish before the service starts
        // and records are inserted below.
        TestSupport.waitFor(() -> !(boolean) ReflectionHelpers.getField(db, "cleaningResourceRecord"));
        service = Vpn.create(Vpn.intent(BlackHoleServices.Command.start));

        // Installed before the broadcast, so the package lookup finds uid 10077.
        TestSupport.installApp("com.example.game", "Game", 10077, true, false, 0);
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        TestSupport.waitFor(() -> db.getRules().containsKey(10077));
        // With EXTRA_DATA_REMOVED true, the removal drops the rule for 10077.
        Vpn.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true));
        TestSupport.waitFor(() -> !db.getRules().containsKey(10077));

        // old.example was stored 61 seconds ago with the 60-second TTL from record(), so it has
        // expired; new.example has not.
        db.getResourceRecordDao().insert(record("old.example", "127.0.0.7", System.currentTimeMillis() - 61000));
        db.getResourceRecordDao().insert(record("new.example", "127.0.0.8", System.currentTimeMillis()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Vpn.app().getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm takes the alarm off the queue, which the null peek confirms, so
        // any alarm found afterwards was scheduled by firing this one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        // Firing the housekeeping alarm cleans out the expired record.
        alarm.operation.send();
        TestSupport.waitFor(() -> db.getDNS("127.0.0.7") == null);
        assertEquals("new.example", db.getDNS("127.0.0.8"));
        // The rescheduled alarm's action is the package name followed by "_housekeeping".
        assertEquals(Vpn.app().getPackageName() + "_housekeeping", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Applies the foreground notification's RemoteViews into a real view tree so its buttons
        // can be clicked.
        View widget = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(Vpn.app(), new FrameLayout(Vpn.app()));
        int[] buttons = {R.id.widgetIcon, R.id.widgetServers, R.id.widgetApps, R.id.widgetLogs};
        Class<?>[] screens = {Home.class, ActivityServers.class, ActivityApps.class, ActivityLogs.class};
        // Each button must start its own screen, in order: icon to Home, then servers, apps and
        // logs.
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(Vpn.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tunnelPacketsBecomeLogRowsWithDomainNames() throws Exception {
        // Log rows are only written once a subscription exists, as DatabaseTest shows.
        TestSupport.subscribe();
        // real-time protection: a new app's rule logs
        tinyDB.putBoolean("real_time_log", true);
        TestSupport.installApp("com.example.game", "Game", 10077, true, false, 0);
        Database db = TestSupport.database();
        assertTrue(db.getRules().get(10077).log);
        service = Vpn.create(Vpn.intent(BlackHoleServices.Command.start));
        Tunnel tunnel = Tunnel.last();

        // The first connection goes to an address with no DNS record, so it is logged by address.
        tunnel.write(tcp(40000, "127.0.0.8"));
        // Waiting for getDNS to return game.example makes sure the answer is stored before the
        // second connection is written.
        tunnel.write(dnsAnswer("game.example", "127.0.0.9"));
        TestSupport.waitFor(() -> "game.example".equals(db.getDNS("127.0.0.9")));
        tunnel.write(tcp(40001, "127.0.0.9"));
        // Two rows for uid 10077, one per connection, over the whole time range.
        TestSupport.waitFor(() -> db.getAppConnections(10077, 0, 0, Long.MAX_VALUE, 10).size() == 2);

        ActivityLogs logs = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        View list = logs.findViewById(R.id.mApps);
        // The Logs screen shows the domain name for the second connection and the bare address for
        // the first.
        TestSupport.waitFor(() -> shows(list, "game.example") && shows(list, "127.0.0.8"));
    }

    private static boolean shows(View root, String text) {
        // Walks the view tree for a TextView whose text equals the given string.
        return TestSupport.find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    private static ResourceRecord record(String name, String address, long time) {
        ResourceRecord record = new ResourceRecord();
        record.QName = name;
        record.AName = name;
        record.Resource = address;
        record.TTL = 60;
        record.Time = time;
        return record;
    }

    /** A TCP SYN from the game (uid 10077 in the owner table) to the address. */
    private static byte[] tcp(int sport, String daddr) throws Exception {
        ShadowConnectionOwner.setConnectionOwnerUid(6, new InetSocketAddress("127.0.0.2", sport),
                new InetSocketAddress(daddr, 443), 10077);
        byte[] tcp = new byte[20];
        // Source and destination ports go in the first four bytes of the 20-byte header.
        port(tcp, 0, sport);
        port(tcp, 2, 443);
        tcp[12] = 0x50;
        tcp[13] = 0x02;
        return ip(6, "127.0.0.2", daddr, tcp);
    }

    /** A DNS answer (UDP from port 53): one A record. */
    private static byte[] dnsAnswer(String name, String address) throws Exception {
        // The message is the fixed header bytes, then the name as length-prefixed labels, then the
        // answer, ending with the four raw bytes of address; for example, "game.example" becomes
        // 4,"game",7,"example".
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        dns.write(new byte[]{0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.write(label.getBytes("US-ASCII"));
        }
        dns.write(new byte[]{0, 0, 1, 0, 1, (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0x0E, 0x10, 0, 4});
        dns.write(InetAddress.getByName(address).getAddress());
        byte[] body = dns.toByteArray();
        // An 8-byte UDP header, from port 53 to 5353, whose length field covers the header plus
        // the body.
        byte[] udp = new byte[8 + body.length];
        port(udp, 0, 53);
        port(udp, 2, 5353);
        port(udp, 4, udp.length);
        System.arraycopy(body, 0, udp, 8, body.length);
        return ip(17, "127.0.0.53", "127.0.0.2", udp);
    }

    private static byte[] ip(int protocol, String saddr, String daddr, byte[] payload) throws Exception {
        // A 20-byte IPv4 header followed by the payload: total length at bytes 2–3, protocol at 9,
        // source address at 12 and destination address at 16.
        byte[] packet = new byte[20 + payload.length];
        packet[0] = 0x45;
        port(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(InetAddress.getByName(saddr).getAddress(), 0, packet, 12, 4);
        System.arraycopy(InetAddress.getByName(daddr).getAddress(), 0, packet, 16, 4);
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    private static void port(byte[] to, int at, int value) {
        // Writes the low 16 bits big-endian; for example, 443 becomes 0x01 then 0xBB.
        to[at] = (byte) (value >> 8);
        to[at + 1] = (byte) value;
    }
}
