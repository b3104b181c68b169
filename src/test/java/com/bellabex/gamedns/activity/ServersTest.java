/*
 * Tests the servers screen on the servers that LoadingTest.start() and load() put into Loading
 * before each test, plus custom servers written to TinyDB under "custom_dnsitem". storeCustom()
 * writes that list, names() reads the shown names in order after idling the main looper, and row()
 * forces a layout tall enough to bind every row before it looks up the named one. The tests cover
 * the order of the list and which addresses are hidden, the fallback when nothing was loaded, the
 * type filters and chips and which of them persist, choosing a server with a VPN reload on
 * leaving, the checks of the add panel, and deleting rows while a filter is on.
 */
package com.bellabex.gamedns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.activity.ActivityServers.DNSItem;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.service.Vpn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The servers list and the custom servers (ActivityServers), on the servers Loading got
 * from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private TinyDB tinyDB;

    @Before
    public void setUp() throws Exception {
        // Loading.app_servers is filled here, in this order, before any screen is built.
        LoadingTest.start();
        LoadingTest.load();
        tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
    }

    private void storeCustom(String... names) {
        ArrayList<Object> list = new ArrayList<>();
        for (String name : names)
            list.add(new DNSItem(name.hashCode(), DNSItem.Service.Custom, name, "", new DNSItem.Features[0], "127.0.0.9", "", "", ""));
        tinyDB.putListObject("custom_dnsitem", list);
    }

    private static ActivityServers.ServersAdapter adapter(ActivityServers activity) {
        return (ActivityServers.ServersAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The shown rows' names, once the adapter's filter has published. */
    private static List<String> names(ActivityServers activity) {
        // Posted work has to reach the adapter before its count is read; getServer(i) then gives
        // each name in shown order.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter(activity).getItemCount(); i++) names.add(adapter(activity).getServer(i).getName());
        return names;
    }

    /** The bound row of the named server (the list laid out tall enough for every row). */
    static View row(ActivityServers activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // With EXACTLY specs of 1080 by 20000 pixels every row gets a holder, so
        // findViewHolderForAdapterPosition finds rows that a normal screen height would leave
        // unbound. The position comes from names(), which also idles the looper first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView;
    }

    private static List<String> chips(ActivityServers activity) {
        ViewGroup chips = activity.findViewById(R.id.viewFilterTop);
        List<String> texts = new ArrayList<>();
        // Reads each chip's R.id.text child in the order the chips sit in the filter bar.
        for (int i = 0; i < chips.getChildCount(); i++) texts.add(((TextView) chips.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return texts;
    }

    @Test
    public void listsLoadedAndCustomServersByNameAndHidesProAddresses() throws Exception {
        storeCustom("Alpha");
        ActivityServers activity = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // The custom Alpha and the loaded servers appear together, ordered by name.
        assertEquals(Arrays.asList("Alpha", "Gaming Free", "Loopback Free", "Loopback Pro"), names(activity));
        // The Pro server's address view is INVISIBLE, while the free one shows its address
        // 127.0.0.2.
        assertEquals(View.INVISIBLE, row(activity, "Loopback Pro").findViewById(R.id.ipv4_dns1).getVisibility());
        TextView free = row(activity, "Loopback Free").findViewById(R.id.ipv4_dns1);
        assertEquals(View.VISIBLE, free.getVisibility());
        assertEquals("127.0.0.2", free.getText().toString());
        // With servers loaded, the screen starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noLoadedServersShowPublicFallbackAndLoadAgain() throws Exception {
        Loading.app_servers.clear();
        ActivityServers activity = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // With Loading.app_servers cleared, two public fallback servers are listed and Loading is
        // started so the servers can be fetched again.
        assertEquals(Arrays.asList("Cloudflare", "Google Public DNS"), names(activity));
        assertEquals(Loading.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeFiltersAndChipsAreSaved() throws Exception {
        storeCustom("Alpha");
        ActivityServers activity = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // A chip is shown for each of the three types, in the order Pro, Custom, Free.
        assertEquals(Arrays.asList("Pro", "Custom", "Free"), chips(activity));
        // The free filter tap hides the two free servers, drops the Free chip and saves show_free
        // as false.
        activity.findViewById(R.id.freeFilter).performClick();
        assertEquals(Arrays.asList("Alpha", "Loopback Pro"), names(activity));
        assertEquals(Arrays.asList("Pro", "Custom"), chips(activity));
        assertFalse(tinyDB.getBoolean("show_free", true));
        // a chip's tap drops its type too
        ((ViewGroup) activity.findViewById(R.id.viewFilterTop)).getChildAt(0).performClick();
        // Tapping the first chip, Pro, leaves only the custom Alpha.
        assertEquals(Collections.singletonList("Alpha"), names(activity));

        // A new screen reads show_free back as false but lists Loopback Pro again, so the Pro
        // chip's removal does not carry over.
        ActivityServers again = Robolectric.buildActivity(ActivityServers.class).setup().get();
        assertEquals(Arrays.asList("Alpha", "Loopback Pro"), names(again));
        again.findViewById(R.id.freeFilter).performClick();
        // Tapping the free filter again saves true, and all four rows come back.
        assertTrue(tinyDB.getBoolean("show_free", false));
        assertEquals(4, names(again).size());
    }

    @Test
    public void choosingStoresServerAndLeavingReloadsVpn() throws Exception {
        storeCustom("Alpha");
        // the VPN runs
        Vpn.running();
        // "enabled" set to true in TinyDB together with Vpn.running() makes the VPN count as
        // running, which is what lets leaving the screen send a reload.
        tinyDB.putBoolean("enabled", true);
        ActivityController<ActivityServers> controller = Robolectric.buildActivity(ActivityServers.class).setup();
        ActivityServers activity = controller.get();

        // without the subscription a custom server cannot be chosen
        RadioButton custom = row(activity, "Alpha").findViewById(R.id.radio);
        // Without the subscription the custom radio stays unchecked, no private DNS is stored and
        // the screen stays open.
        custom.performClick();
        assertFalse(custom.isChecked());
        assertNull(Settings.getPrivateDNS(activity));
        assertFalse(activity.isFinishing());

        // Choosing a free server stores it as the private DNS, leaves only its radio checked and
        // finishes the screen.
        row(activity, "Loopback Free").findViewById(R.id.radio).performClick();
        assertEquals("Loopback Free", Settings.getPrivateDNS(activity).getName());
        assertTrue(((RadioButton) row(activity, "Loopback Free").findViewById(R.id.radio)).isChecked());
        assertFalse(((RadioButton) row(activity, "Loopback Pro").findViewById(R.id.radio)).isChecked());
        assertTrue(activity.isFinishing());
        // Pausing the finished screen starts the service with the reload command.
        controller.pause();
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BlackHoleServices.Command.reload, reload.getSerializableExtra(BlackHoleServices.EXTRA_COMMAND));
    }

    @Test
    public void addPanelChecksAndStoresCustomServer() throws Exception {
        TestSupport.subscribe();
        ActivityServers activity = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // The add menu item shows the customArea panel.
        shadowOf(activity).clickMenuItem(R.id.add);
        View panel = activity.findViewById(R.id.customArea);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText name = panel.findViewById(R.id.serverName), ip1 = panel.findViewById(R.id.ipv4_dns1),
                ip2 = panel.findViewById(R.id.ipv4_dns2), v6 = panel.findViewById(R.id.ipv6_dns1);
        View add = panel.findViewById(R.id.add);

        // Each tap stops at the first failed check and sets one error: a missing name, a missing
        // first IPv4, the malformed "127.0.0", a name already taken by a loaded server, a bad
        // second IPv4 and a bad IPv6. None of them stores anything, as the isEmpty check confirms.
        add.performClick();
        assertEquals(activity.getString(R.string.name_required), name.getError().toString());
        name.setText("Home DNS");
        add.performClick();
        assertEquals(activity.getString(R.string.ip_needed), ip1.getError().toString());
        ip1.setText("127.0.0");
        add.performClick();
        assertEquals(activity.getString(R.string.non_valid_ip), ip1.getError().toString());
        ip1.setText("127.0.0.7");
        name.setText("Loopback Free");
        add.performClick();
        assertEquals(String.format(activity.getString(R.string.name_dns_exists), "Loopback Free"), name.getError().toString());
        name.setText("Home DNS");
        ip2.setText("x.y");
        add.performClick();
        assertEquals(activity.getString(R.string.non_valid_ip), ip2.getError().toString());
        // An empty second IPv4 passes, since that field is optional.
        ip2.setText("");
        v6.setText("2001:db8::zz");
        add.performClick();
        assertEquals(activity.getString(R.string.non_valid_ip), v6.getError().toString());
        assertTrue(tinyDB.getListObject("custom_dnsitem", DNSItem.class).isEmpty());

        v6.setText("2001:db8::53");
        add.performClick();
        ArrayList<Object> stored = tinyDB.getListObject("custom_dnsitem", DNSItem.class);
        assertEquals(1, stored.size());
        // getDNS lists only the filled addresses, the first IPv4 then the IPv6, with the empty
        // second IPv4 left out.
        assertEquals(Arrays.asList("127.0.0.7", "2001:db8::53"), ((DNSItem) stored.get(0)).getDNS());
        assertTrue(names(activity).contains("Home DNS"));
        // A screen built afterwards lists the new server too, so it was saved and not only added
        // to the adapter.
        assertTrue(names(Robolectric.buildActivity(ActivityServers.class).setup().get()).contains("Home DNS"));
    }

    /** Opens the named row by its header and taps the delete button in its body. */
    private static void delete(ActivityServers activity, String name) {
        // The row is fetched again after the header tap instead of reusing the view found before
        // it.
        row(activity, name).findViewById(R.id.header).performClick();
        View opened = row(activity, name);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.body).getVisibility());
        opened.findViewById(R.id.deleteItem).performClick();
    }

    @Test
    public void deleteWithFilterOnRemovesTheTappedRows() throws Exception {
        TestSupport.subscribe();
        // the first one's stored text holds the second one's name
        storeCustom("Alpha Mike", "Mike", "Zulu");
        ActivityServers activity = Robolectric.buildActivity(ActivityServers.class).setup().get();
        // Turning the free filter off leaves the three custom rows and Loopback Pro.
        activity.findViewById(R.id.freeFilter).performClick();
        assertEquals(Arrays.asList("Alpha Mike", "Loopback Pro", "Mike", "Zulu"), names(activity));
        // a row below a deleted one acts on itself
        delete(activity, "Mike");
        // Only Mike goes; Alpha Mike stays even though its stored text holds that name.
        assertEquals(Arrays.asList("Alpha Mike", "Loopback Pro", "Zulu"), names(activity));
        // Zulu has moved up into Mike's old position, and its delete button removes Zulu itself.
        delete(activity, "Zulu");
        assertEquals(Arrays.asList("Alpha Mike", "Loopback Pro"), names(activity));
        // Turning Free back on restores the loaded free servers while both deleted custom servers
        // stay gone.
        activity.findViewById(R.id.freeFilter).performClick();
        assertEquals(Arrays.asList("Alpha Mike", "Gaming Free", "Loopback Free", "Loopback Pro"), names(activity));
        // Servers opened again shows what is stored
        assertEquals(Arrays.asList("Alpha Mike", "Gaming Free", "Loopback Free", "Loopback Pro"),
                names(Robolectric.buildActivity(ActivityServers.class).setup().get()));
    }
}
