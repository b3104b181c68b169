/*
 * Runs Home's connect and disconnect paths against BlackHoleServices. The Vpn helper chooses
 * servers, reads the commands sent to the service and creates the service from a start intent.
 * Tunnel.last exposes the tunnel the service built. Each test begins from TestSupport.fresh with
 * notification permission granted, so the foreground and revoke notifications can be posted. The
 * enabled and vpn_accepted flags in TinyDB are checked as the state the app stored.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.device.Tunnel;

/**
 * Connecting and disconnecting from Home through the VPN service and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {
    /**
     * Over the app context, this is the same storage Home and the service write their flags to.
     */
    private TinyDB tinyDB;

    @Before
    public void setUp() {
        TestSupport.fresh();
        tinyDB = new TinyDB(Vpn.app());
        shadowOf(Vpn.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noServerOpensServersAndRefusedConsentShowsMessage() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Without a chosen server, the tap only warns and opens Servers, and no service intent is
        // sent.
        home.findViewById(R.id.startButton).performClick();
        assertEquals(home.getString(R.string.choose_dns), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityServers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(Vpn.nextServiceIntent());

        Vpn.choose(Vpn.server(1, "2001:db8::53"));
        // Pausing and resuming lets Home pick up the server chosen after it was created.
        controller.pause().resume();
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means consent is still needed, so Home has to launch this
        // intent for a result.
        ShadowVpnService.setPrepareResult(consent);
        home.findViewById(R.id.startButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        // A cancelled result leaves the service unstarted and enabled unset.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.msg_vpn_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(Vpn.nextServiceIntent());
        assertFalse(tinyDB.getBoolean("enabled", false));
        // the next tap asks again
        home.findViewById(R.id.startButton).performClick();
        assertEquals(consent, shadowOf(home).getNextStartedActivityForResult().intent);
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        // with the subscription, an app excluded from the VPN is left out of the tunnel
        TestSupport.subscribe();
        // uid 10077 is mapped to the package and stored in exclude_apps as a uid string, so the
        // service must turn the uid back into the package name it gives the tunnel.
        TestSupport.installApp("com.example.game", "Game", 10077, true, false, 0);
        shadowOf(Vpn.app().getPackageManager()).setPackagesForUid(10077, "com.example.game");
        tinyDB.putListString("exclude_apps", new ArrayList<>(Collections.singletonList("10077")));
        // a server of the backend's list, chosen on the Servers screen after Loading
        LoadingTest.start();
        LoadingTest.load();
        ActivityServers servers = Robolectric.buildActivity(ActivityServers.class).setup().get();
        ServersTest.row(servers, "Loopback Free").findViewById(R.id.radio).performClick();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.startButton).performClick();
        // consent given
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // From here prepare reports consent held, matching the RESULT_OK just given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent start = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.start, Vpn.command(start));
        // Creating the service with the start intent is what builds the tunnel inspected below.
        ServiceController<BlackHoleServices> service = Vpn.create(start);

        Tunnel tunnel = Tunnel.last();
        // Comparing InetAddress values makes different spellings of one IPv6 address equal.
        assertEquals(Collections.singletonList(InetAddress.getByName("2001:db8::2")), addresses(tunnel.dnsServers));
        // The app's own package is excluded along with the chosen app.
        assertTrue(tunnel.disallowedApplications.containsAll(Arrays.asList("com.example.game", Vpn.app().getPackageName())));
        assertTrue(tinyDB.getBoolean("enabled", false));
        assertTrue(tinyDB.getBoolean("vpn_accepted", false));
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        // The foreground notification has to be ongoing, so the user cannot swipe it away while
        // connected.
        assertTrue(foreground.flags != 0 && (foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(home.getString(R.string.connected), text(home, R.id.status));
        // The ping is measured asynchronously, so its label is polled until it shows milliseconds.
        TestSupport.waitFor(() -> text(home, R.id.ping_tv).endsWith(" ms"));

        home.findViewById(R.id.startButton).performClick();
        Intent kill = Vpn.nextServiceIntent();
        assertEquals(BlackHoleServices.Command.kill, Vpn.command(kill));
        // The kill goes to the same service instance, which stops itself and closes the tunnel.
        Vpn.run(service, kill);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(tunnel.isClosed());
        assertFalse(tinyDB.getBoolean("enabled", true));
        assertEquals(home.getString(R.string.not_connected), text(home, R.id.status));
        service.destroy();
    }

    @Test
    public void revokePostsNoticeAndStoresDisabled() throws Exception {
        Vpn.choose(Vpn.server(1, "2001:db8::53"));
        ShadowVpnService.setPrepareResult(null);
        // Both flags true make Home start the service when it is created, as with a VPN that was
        // already running.
        tinyDB.putBoolean("vpn_accepted", true);
        tinyDB.putBoolean("enabled", true);
        // Home resumes a running VPN
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ServiceController<BlackHoleServices> service = Vpn.create(Vpn.nextServiceIntent());
        // The switch tag is 1 when on and 0 when off, which is checked again after the revoke.
        assertEquals(1, home.findViewById(R.id.mSwitch).getTag());

        // the system revokes through the service's binder
        service.get().onBind(new Intent(VpnService.SERVICE_INTERFACE)).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) Vpn.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The revoke notice is looked up under notification ID 2.
        Notification notice = shadowOf(nm).getNotification(2);
        assertEquals(home.getString(R.string.msg_revoked_new), notice.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(tinyDB.getBoolean("enabled", true));
        assertEquals(BlackHoleServices.Command.kill, Vpn.command(Vpn.nextServiceIntent()));
        // Home shows the off state, and the server chooser opens Servers
        assertEquals(0, home.findViewById(R.id.mSwitch).getTag());
        assertEquals(home.getString(R.string.not_connected), text(home, R.id.status));
        home.findViewById(R.id.chooser).performClick();
        assertEquals(ActivityServers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    /**
     * Tunnel DNS entries are strings that may carry a slash, so it is stripped before each is
     * parsed into an address.
     */
    private static java.util.List<InetAddress> addresses(java.util.List<String> texts) throws Exception {
        java.util.List<InetAddress> list = new ArrayList<>();
        for (String text : texts) list.add(InetAddress.getByName(text.replace("/", "")));
        return list;
    }
}
