/*
 * Lists DNS servers so the user can pick one, add their own, filter the list by type and run
 * latency tests. The list is built from three sources: the loaded servers in Loading.app_servers,
 * or two public fallback entries when none are loaded, plus custom entries stored in TinyDB. The
 * nested ServersAdapter keeps the whole list and a filtered copy, and rebuilds the copy through
 * its Filter whenever a type filter changes, an entry is added or a test ends. The adapter reports
 * back through Listener.ServersAdapterListener, which drives the empty view, the filter chips, the
 * stop button and closing the screen. A sliding panel shows one of three sheets at a time: add,
 * filter or speed test. Picking a server stores it, and the BlackHoleServices reload happens in
 * onPause.
 */
package com.bellabex.gamedns.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.annotations.SerializedName;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.model.DNSModel;
import com.bellabex.gamedns.ping.PingController;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.utility.Listener;
import com.bellabex.gamedns.utility.Utility;
import com.bellabex.gamedns.view.MainButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is the adapter's listener: ServersAdapter calls onListChanged after each filter
 * pass, updateButton after a test finishes and reload after a server is picked.
 */
public class ActivityServers extends BaseStart implements Listener.ServersAdapterListener {

    /**
     * Packet counts for the six-step seek bar, indexed by step: progress 0 gives 5 and progress 5
     * gives 60. The p5 to p60 buttons set these indexes directly.
     */
    public static final Integer[] amountPackets = {5, 15, 25, 35, 45, 60};
    private SlidingUpPanelLayout slidingLayout;
    private EditText name, desc, ip1, ip2, ip1_v6, ip2_v6;
    private MainButton mScanSlider;
    private MainButton mScan;
    /**
     * Set by reload() when a server is picked, and consumed once in onPause to restart the
     * service.
     */
    private boolean reloadService = false;
    /**
     * True ranks and shows each server by its average round-trip time, false by its minimum. The
     * value is persisted as "scan_avg".
     */
    private boolean averageScan = true;
    private FlexboxLayout viewsFilter;
    /**
     * Static, so one adapter is shared by every instance and held until the next onCreate replaces
     * it. The delete handler inside the adapter reaches the adapter through this field.
     */
    private static ServersAdapter mAdapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        Utility.ToolbarUtility.setup(this, getString(R.string.servers));
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(mLayoutManager);
        ArrayList<DNSItem> list = new ArrayList<>();

        // Loaded servers come first, and each one's index in Loading.app_servers becomes its id,
        // so equality with a stored choice follows list position. Entries whose type is neither
        // "pro" nor "free" are skipped but still use up their index; for example, if index 2 is
        // skipped, the next entry still gets id 3.
        if (Loading.app_servers.size() > 0) {
            for (int i = 0; i < Loading.app_servers.size(); i++) {
                DNSModel dns_item = Loading.app_servers.get(i);
                if (dns_item.getTypeServer().equals("pro"))
                    list.add(new DNSItem(i, DNSItem.Service.Pro, dns_item.getName(), dns_item.getDescription(),
                            new DNSItem.Features[]{DNSItem.Features.Privacy}, dns_item.getIpv4_1(), dns_item.getIpv4_2(), dns_item.getIpv6_1(), dns_item.getIpv6_2()));
                else if (dns_item.getTypeServer().equals("free"))
                    list.add(new DNSItem(i, DNSItem.Service.Free, dns_item.getName(), dns_item.getDescription(),
                            new DNSItem.Features[]{DNSItem.Features.Privacy}, dns_item.getIpv4_1(), dns_item.getIpv4_2(), dns_item.getIpv6_1(), dns_item.getIpv6_2()));
            }

        } else {
            // With no loaded servers, the Loading screen is started and two public fallback
            // entries are shown meanwhile. Their ids -1 and -2 are no loaded server's index, so a
            // chosen fallback does not show as a loaded server chosen.
            Intent intent_loading = new Intent(this, Loading.class);
            startActivity(true ,intent_loading);

            list.add(new DNSItem(-1L, DNSItem.Service.Public, "Cloudflare", getString(R.string.cloudfare_desc),
                    new DNSItem.Features[]{DNSItem.Features.Privacy}, "1.1.1.1", "1.0.0.1", "", ""));

            list.add(new DNSItem(-2L, DNSItem.Service.Public, "Google Public DNS", getString(R.string.google_desc),
                    new DNSItem.Features[0], "8.8.8.8", "8.8.4.4", "", ""));
        }


        // Custom servers are read back from TinyDB under "custom_dnsitem" and appended after the
        // loaded or fallback entries. resetTime clears any latency or error held in the stored
        // copy, so these rows start with no result.
        ArrayList<Object> custom_list = tinyDB.getListObject("custom_dnsitem", DNSItem.class);
        for (Object obj : custom_list) {
            DNSItem dns = (DNSItem) obj;
            dns.resetTime();
            list.add(dns);
        }

        // The adapter sorts the combined list by name and starts its first filter pass. That pass
        // publishes later on the main thread, after initSlider has set viewsFilter, which
        // onListChanged needs.
        mAdapter = new ServersAdapter(this, list, this);
        recyclerView.setAdapter(mAdapter);
        initSlider();
        initScan();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sheet first; the activity closes only when the panel is already
        // collapsed.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending toasts are cleared whenever the screen leaves the foreground.
        Utility.ToastUtility.clear();
        // reload() calls finish, so this runs as the screen closes after a pick. The flag is
        // cleared first so that a later pause does not reload again.
        if (reloadService) {
            reloadService = false;
            BlackHoleServices.reload("DNS Server Changed", this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running ping so that no results arrive after the screen is gone. Setting
        // cleanUp also stops the "sorted" toast.
        if (mAdapter != null) mAdapter.cleanup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The other items each open one sheet and then fall through to the
        // superclass result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.add) {
            // The add sheet opens only while hasSubsRun is true; otherwise the tap does nothing
            // here.
            if (hasSubsRun) openSlider();
        } else if (item.getItemId() == R.id.action_filter) {
            openFilter();
        } else if (item.getItemId() == R.id.action_speed) {
            startSpeedTest();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initSlider() {
        slidingLayout = findViewById(R.id.sliding_layout);
        // Dragging is off, so the panel moves only through the setPanelState calls in this class.
        slidingLayout.setTouchEnabled(false);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            // Last slide offset, from 0 (collapsed) to 1 (fully open), read when the panel
            // settles.
            float previousOffset = 0;

            @Override
            public void onPanelSlide(View view, float v) {
                previousOffset = v;
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // An anchored stop is never kept. The panel snaps to expanded if the last offset
                // was exactly 1.0 and collapses otherwise; an offset of 0.7, for example,
                // collapses it.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    if (previousOffset == 1.0f) slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    else slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // Collapsing hides all three areas, so each opener only has to show its own
                    // area. hideKeyboard closes a keyboard left open by the add form.
                    findViewById(R.id.customArea).setVisibility(View.GONE);
                    findViewById(R.id.filterArea).setVisibility(View.GONE);
                    findViewById(R.id.speedArea).setVisibility(View.GONE);
                    hideKeyboard();
                }
            }
        });
        // Every blank area and every close button does the same thing: it collapses the panel,
        // which also runs the cleanup in onPanelStateChanged.
        findViewById(R.id.blankArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.blankArea1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.blankArea2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.closeFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.closeFilter1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.closeFilter2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // Fields of the add sheet; openSlider empties them before each use.
        name = findViewById(R.id.serverName);
        desc = findViewById(R.id.serverDesc);
        ip1 = findViewById(R.id.ipv4_dns1);
        ip2 = findViewById(R.id.ipv4_dns2);
        ip1_v6 = findViewById(R.id.ipv6_dns1);
        ip2_v6 = findViewById(R.id.ipv6_dns2);
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure: name present, first
                // IPv4 valid, name unused, then the second IPv4 and the two IPv6 fields. Those
                // last three are optional and checked only when filled.
                if (!name.getText().toString().trim().isEmpty()) {
                    String nm = name.getText().toString().trim();
                    String ip1t = ip1.getText().toString().trim(), ip2t = ip2.getText().toString().trim();
                    String ip1v6t = ip1_v6.getText().toString().trim(), ip2v6t = ip2_v6.getText().toString().trim();
                    // The first IPv4 is the only required address. An empty field reports
                    // ip_needed and a malformed one reports non_valid_ip.
                    if (Patterns.IP_ADDRESS.matcher(ip1t).matches()) {
                        // containsName reports a clash when an existing name is the new name,
                        // case-sensitive. For example, "Fast" is refused while "Fast" exists and
                        // taken while only "Fast Home" does.
                        DNSItem item = mAdapter.containsName(nm);
                        // A clash shows the existing name in the error and saves nothing. Unlike
                        // the branches below, it does not return, so the keyboard still closes.
                        if (item != null)
                            name.setError(String.format(getString(R.string.name_dns_exists), item.getName()));
                        else if (!ip2t.isEmpty() && !Patterns.IP_ADDRESS.matcher(ip2t).matches()) {
                            ip2.setError(getString(R.string.non_valid_ip));
                            return;
                        } else if (!ip1v6t.isEmpty() && !Utility.isIPv6Address(ip1v6t)) {
                            ip1_v6.setError(getString(R.string.non_valid_ip));
                            return;
                        } else if (!ip2v6t.isEmpty() && !Utility.isIPv6Address(ip2v6t)) {
                            ip2_v6.setError(getString(R.string.non_valid_ip));
                            return;
                        } else save(ip1t, ip2t, ip1v6t, ip2v6t);
                    } else ip1.setError(getString(ip1t.isEmpty() ? R.string.ip_needed : R.string.non_valid_ip));
                } else name.setError(getString(R.string.name_required));
                // Reached after a save, a name clash, or a missing name or first address. The
                // three optional-field branches return before this, which leaves the keyboard open
                // for correction.
                hideKeyboard();
            }

            private void save(String ip1, String ip2, String ip1_v6, String ip2_v6) {
                // The creation time in milliseconds becomes the id, which equals() uses as
                // identity. The name is re-read from the field and trimmed, and no features are
                // attached.
                DNSItem item = new DNSItem(System.currentTimeMillis(), DNSItem.Service.Custom, name.getText().toString().trim(),
                        desc.getText().toString().trim(), new DNSItem.Features[0], ip1, ip2, ip1_v6, ip2_v6);
                // The adapter copy goes to the top of the list at once. The stored list is
                // appended separately so the entry survives a restart.
                if (mAdapter != null) mAdapter.add(item);
                // The stored list is re-read before appending so that entries saved earlier are
                // kept when it is written back.
                ArrayList<Object> list = tinyDB.getListObject("custom_dnsitem", DNSItem.class);
                list.add(item);
                tinyDB.putListObject("custom_dnsitem", list);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        viewsFilter = findViewById(R.id.viewFilterTop);
        createFilterItem(findViewById(R.id.proFilter), ServerFilter.Pro);
        createFilterItem(findViewById(R.id.customFilter), ServerFilter.Custom);
        createFilterItem(findViewById(R.id.freeFilter), ServerFilter.Free);
    }

    private void openSlider() {
        // All six fields are emptied each time the sheet opens, so nothing from an earlier entry
        // carries over.
        name.setText("");
        desc.setText("");
        ip1.setText("");
        ip2.setText("");
        ip1_v6.setText("");
        ip2_v6.setText("");
        findViewById(R.id.customArea).setVisibility(View.VISIBLE);
        findViewById(R.id.filterArea).setVisibility(View.GONE);
        findViewById(R.id.speedArea).setVisibility(View.GONE);
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void openFilter() {
        // Each toggle's look comes from the adapter's current filters, because chips in the top
        // bar can remove a filter while this sheet is closed.
        findViewById(R.id.proFilter).setBackgroundResource(mAdapter.serverFilters.contains(ServerFilter.Pro) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
        findViewById(R.id.customFilter).setBackgroundResource(mAdapter.serverFilters.contains(ServerFilter.Custom) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
        findViewById(R.id.freeFilter).setBackgroundResource(mAdapter.serverFilters.contains(ServerFilter.Free) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
        findViewById(R.id.customArea).setVisibility(View.GONE);
        findViewById(R.id.speedArea).setVisibility(View.GONE);
        findViewById(R.id.filterArea).setVisibility(View.VISIBLE);
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Wires one toggle in the filter sheet. A tap flips the type's presence in the adapter's
     * filters, restyles the toggle and saves the matching show_* flag, which the adapter
     * constructor reads on the next start.
     */
    private void createFilterItem(View view, final ServerFilter filter) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    // removeFilter refilters only when the type was present, and runFilter ignores
                    // a type already present, so repeated taps keep the list and the stored flag
                    // in step.
                    if (mAdapter.serverFilters.contains(filter)) {
                        mAdapter.removeFilter(filter);
                        view.setBackgroundResource(R.drawable.view_filter_off);

                        // Exactly one of these three flags matches a given filter; Public has no
                        // stored flag.
                        if (filter == ServerFilter.Pro) {
                            tinyDB.putBoolean("show_pro", false);
                        }
                        if (filter == ServerFilter.Custom) {
                            tinyDB.putBoolean("show_custom", false);
                        }
                        if (filter == ServerFilter.Free) {
                            tinyDB.putBoolean("show_free", false);
                        }
                    } else {
                        mAdapter.runFilter(filter);
                        view.setBackgroundResource(R.drawable.view_filter_on);

                        if (filter == ServerFilter.Pro) {
                            tinyDB.putBoolean("show_pro", true);
                        }
                        if (filter == ServerFilter.Custom) {
                            tinyDB.putBoolean("show_custom", true);
                        }
                        if (filter == ServerFilter.Free) {
                            tinyDB.putBoolean("show_free", true);
                        }
                    }
                }
            }
        });
    }

    public void hideKeyboard() {
        // The keyboard is hidden through whichever view holds focus. With no focused view there is
        // no window token, so nothing is done.
        final View view = this.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Type filters for the list. pos sets the order of the chips in the top bar, which
     * onListChanged sorts by it.
     */
    public enum ServerFilter {
        Pro(0),
        Custom(1),
        Free(2),
        Public(3);

        private int pos;

        ServerFilter(int pos) {
            this.pos = pos;
        }
    }

    private void initScan() {
        mScan = findViewById(R.id.mScan);
        // mScan is the stop button shown during a test. It starts hidden, and its label is reset
        // to stop each time a test starts.
        mScan.setText(getString(R.string.stop));
        mScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts once per test: it disables itself and shows the stopping label until
                // updateButton re-enables it.
                if (mScan.isEnabled() && mAdapter != null && mAdapter.isScanning()) {
                    mScan.setEnabled(false);
                    mScan.setText(String.format("%s...", getString(R.string.stopping)));
                    // Passing false only cancels the controller; the mode flag and the empty
                    // amount are not used on this path.
                    mAdapter.setSpeedTest(false, averageScan, "");
                }
            }
        });
        Utility.AnimUtility.hide(mScan, 0, false);
        // The stored mode defaults to average. The two labels are styled as a pair so that exactly
        // one looks selected.
        averageScan = tinyDB.getBoolean("scan_avg", true);
        TextView minimum = findViewById(R.id.minimum);
        TextView average = findViewById(R.id.average);
        minimum.setBackgroundResource(averageScan ? R.drawable.view_filter_off : R.drawable.view_filter_on);
        average.setBackgroundResource(averageScan ? R.drawable.view_filter_on : R.drawable.view_filter_off);
        minimum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new mode reaches items only when the next test copies it into each item's
                // showAvg. Rows already showing results keep their current mode.
                averageScan = false;
                minimum.setBackgroundResource(averageScan ? R.drawable.view_filter_off : R.drawable.view_filter_on);
                average.setBackgroundResource(averageScan ? R.drawable.view_filter_on : R.drawable.view_filter_off);
                tinyDB.putBoolean("scan_avg", averageScan);
            }
        });
        average.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                averageScan = true;
                minimum.setBackgroundResource(averageScan ? R.drawable.view_filter_off : R.drawable.view_filter_on);
                average.setBackgroundResource(averageScan ? R.drawable.view_filter_on : R.drawable.view_filter_off);
                tinyDB.putBoolean("scan_avg", averageScan);
            }
        });
        mScanSlider = findViewById(R.id.mScanSlider);
        mScanSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting needs hasSubsRun and an adapter. The packet count is read from Settings
                // at tap time and passed to each ping as a string.
                if (hasSubsRun && mAdapter != null) {
                    mAdapter.setSpeedTest(true, averageScan, String.valueOf(Settings.getPackets(ActivityServers.this)));
                    mScan.setText(getString(R.string.stop));
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    // The stop button appears only once a test has started. The sheet collapses so
                    // that the rows and their progress indicators are visible.
                    Utility.AnimUtility.show(mScan, 200);
                }
            }
        });
        final AppCompatSeekBar seekBarAutoProtection = findViewById(R.id.seekBarAutoProtection);
        // The saved count is mapped back to its step; indexOf gives -1 for a count missing from
        // amountPackets. The start button's label shows the saved count.
        int savedPackets = Settings.getPackets(this);
        seekBarAutoProtection.setProgress(Arrays.asList(amountPackets).indexOf(savedPackets));
        mScanSlider.setText(String.format(getString(R.string.speedtest_duration), String.valueOf(savedPackets)));
        seekBarAutoProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Every progress change, from a drag or a preset button, stores that step's count
                // under "savekey_autotoggletime" and relabels the start button. Progress 3, for
                // example, stores 35.
                tinyDB.putInt("savekey_autotoggletime", amountPackets[progress]);
                mScanSlider.setText(String.format(getString(R.string.speedtest_duration), String.valueOf(amountPackets[progress])));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Preset buttons only move the bar. The bar's listener does the storing, so both paths
        // save the same value.
        findViewById(R.id.p5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(0);
            }
        });
        findViewById(R.id.p15).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(1);
            }
        });
        findViewById(R.id.p25).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(2);
            }
        });
        findViewById(R.id.p35).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(3);
            }
        });
        findViewById(R.id.p45).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(4);
            }
        });
        findViewById(R.id.p60).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBarAutoProtection.setProgress(5);
            }
        });
    }

    private void startSpeedTest() {
        // The speed sheet opens only with hasSubsRun, an adapter and no test running, so a second
        // test cannot be started over a running one.
        if (hasSubsRun && mAdapter != null && !mAdapter.isScanning()) {
            findViewById(R.id.customArea).setVisibility(View.GONE);
            findViewById(R.id.filterArea).setVisibility(View.GONE);
            findViewById(R.id.speedArea).setVisibility(View.VISIBLE);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public void updateButton() {
        // Called from the adapter's done(). The stop button is enabled again only when its hide
        // animation ends, which makes it ready for the next test.
        Utility.AnimUtility.hide(mScan, 200, false).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mScan.setEnabled(true);
            }
        });
    }

    @Override
    public void onListChanged(int lastVisibilityCount) {
        // The count is the number of filtered rows, and zero shows the empty view. The chips are
        // rebuilt from scratch after sorting the filters by pos; filters added as Free then Pro,
        // for example, show as Pro, Free.
        findViewById(R.id.mEmpty).setVisibility(lastVisibilityCount == 0 ? View.VISIBLE : View.GONE);
        viewsFilter.removeAllViews();
        // This sort reorders the adapter's own serverFilters list in place.
        Collections.sort(mAdapter.serverFilters, new Comparator<ActivityServers.ServerFilter>() {
            @Override
            public int compare(ServerFilter dnsItem, ServerFilter t1) {
                return Integer.compare(dnsItem.pos, t1.pos);
            }
        });

        for (ServerFilter filter : mAdapter.serverFilters)
            viewsFilter.addView(mAdapter.getFilterItem(filter));
    }

    @Override
    public void reload() {
        // Picking a server closes the screen; the service reload is left to onPause so that it
        // happens once.
        reloadService = true;
        finish();
    }

    @SuppressWarnings("ComparatorCombinators")
    public static class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, PingController.TerminalListener {

        private final TinyDB tinyDB;
        private final ArrayList<DNSItem> items;
        private final LayoutInflater mInflater;
        private final Context context;
        private final Listener.ServersAdapterListener listener;
        /**
         * Active type filters, restored from the show_* flags. The constructor never leaves this
         * list empty.
         */
        private final List<ServerFilter> serverFilters = new ArrayList<>();
        /**
         * Pixel sizes for 90, 15 and 10 dp, used for row margins and chip spacing.
         */
        private final int dp90, dp15, dp10;
        private RecyclerView.SmoothScroller smoothScroller;
        private RecyclerView recyclerView;
        /**
         * The row currently open; expand closes it before opening another.
         */
        private DNSItem lastExpandedItem;
        private ArrayList<DNSItem> filteredItems;
        /**
         * Text whose first match in a title is tinted. runFilter and removeFilter pass it as the
         * filter constraint.
         */
        private String searchString = "";
        private PingController pingController;
        /**
         * The server whose radio is checked, matched by id through equals.
         */
        private DNSItem savedDNS = null;
        /**
         * cleanUp is set once the screen is destroyed, to suppress the sorted toast.
         */
        private boolean hasSubscription = false, cleanUp = false;

        public ServersAdapter(final Context context, ArrayList<DNSItem> items, Listener.ServersAdapterListener listener) {
            try {
                // The initial order is by name, ignoring case. Any exception from the comparison
                // is swallowed, and construction continues with the list as it stands.
                Collections.sort(items, new Comparator<DNSItem>() {

                    @Override
                    public int compare(DNSItem dnsItem, DNSItem t1) {
                        return dnsItem.name.compareToIgnoreCase(t1.name);
                    }
                });
            } catch (Exception ignored) {

            }
            this.context = context;
            this.tinyDB = new TinyDB(context);
            this.mInflater = LayoutInflater.from(context);
            this.items = items;
            // filteredItems starts as a full copy so that getItemCount is valid before the first
            // filter pass publishes.
            this.filteredItems = new ArrayList<>(items);
            this.listener = listener;
            savedDNS = Settings.getPrivateDNS(context);
            hasSubscription = Settings.hasSubscription(context);
            dp90 = Utility.dpToInt(context, 90);
            dp15 = Utility.dpToInt(context, 15);
            dp10 = Utility.dpToInt(context, 10);
            // Each type is shown unless its flag is stored as false. If all three are stored as
            // false, all three are turned back on, but the stored flags are left unchanged.
            if (tinyDB.getBoolean("show_pro", true))
                serverFilters.add(ServerFilter.Pro);

            if (tinyDB.getBoolean("show_custom", true))
                serverFilters.add(ServerFilter.Custom);

            if (tinyDB.getBoolean("show_free", true))
                serverFilters.add(ServerFilter.Free);

            if (serverFilters.isEmpty()) {
                serverFilters.add(ServerFilter.Pro);
                serverFilters.add(ServerFilter.Custom);
                serverFilters.add(ServerFilter.Free);
            }
            // The empty constraint only rebuilds filteredItems; it does not sort by time.
            getFilter().filter("");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.adapter_servers, null);
            return new ServersViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
            final ServersViewHolder holder = (ServersViewHolder) baseHolder;

            // Rows are read from filteredItems, so position refers to the filtered order.
            final DNSItem server = getServer(position);
            String title = server.getName();

            SpannableString spannableString = new SpannableString(title);
            // The match is found in the lower-cased title, and the span covers the same range in
            // the original. For example, title "Cloudflare" with "flare" tints characters 5 to 10.
            if (!searchString.isEmpty() && title.toLowerCase().contains(searchString)) {
                int startPos = title.toLowerCase().indexOf(searchString);
                int endPos = startPos + searchString.length();
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.title.setText(spannableString);
            holder.type.setText(server.type.toString());
            // An error shows only when there is no time. The row's own speedTest flag then decides
            // between the spinner and the radio.
            if (server.hasError()) {
                holder.time.setText(server.getError(context));
                holder.progress.setVisibility(server.speedTest ? View.VISIBLE : View.INVISIBLE);
                holder.radioButton.setVisibility(server.speedTest ? View.INVISIBLE : View.VISIBLE);
            } else {
                // A time equal to default_time means no result: "pending..." during a test, blank
                // otherwise. Other times are rounded to whole numbers, so 23.6 becomes "24 ms".
                holder.time.setText(server.getTime() == DNSItem.default_time ? (server.speedTest ? String.format("%s...", context.getString(R.string.pending)) : "") : String.format(Locale.getDefault(), "%.0f ms", server.getTime()));
                // Without an error, the spinner or the radio follows whether any test is running,
                // so every row shows the spinner while a test runs.
                holder.progress.setVisibility(isScanning() ? View.VISIBLE : View.INVISIBLE);
                holder.radioButton.setVisibility(isScanning() ? View.INVISIBLE : View.VISIBLE);
            }
            // The checked state is decided by id, so an item equal to the stored choice is checked
            // even when it is a different object.
            holder.radioButton.setChecked(server.equals(savedDNS));
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Custom entries can be chosen only with a subscription. Otherwise the click
                    // is undone and nothing is stored.
                    if (server.type == DNSItem.Service.Custom && !hasSubscription) {
                        holder.radioButton.setChecked(false);
                    } else {
                        // The pick is kept in memory and stored under "user_dns". All rows are
                        // rebound so the old radio clears, and listener.reload then closes the
                        // screen.
                        savedDNS = server;
                        tinyDB.putObject("user_dns", server);
                        notifyItemRangeChanged(0, getItemCount());
                        Utility.ToastUtility.show(context, String.format(context.getString(R.string.new_dns), server.getName()), false);
                        if (listener != null) listener.reload();
                    }
                }
            });
            holder.desc.setText(server.getDesc());
            // An empty description hides its area. Likewise, an item with no features hides the
            // tag area a few lines below.
            holder.areaDesc.setVisibility(server.getDesc().isEmpty() ? View.GONE : View.VISIBLE);
            holder.body.setVisibility(server.expanded ? View.VISIBLE : View.GONE);
            holder.collapse.setRotation(server.expanded ? 180 : 0);
            // Tapping a header toggles the row. The adapter position is read at tap time, so it
            // stays correct after rows are inserted or removed.
            holder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expand(server, holder.getAdapterPosition());
                }
            });
            createTags(holder.areaFeatures, server.getFeatures());
            holder.areaFeatures.setVisibility(server.getFeatures().length == 0 ? View.GONE : View.VISIBLE);
            holder.ipv4_dns1.setText(server.getDns1_4());
            holder.ipv4_dns2.setText(server.getDns2_4());
            holder.ipv6_dns1.setText(server.getDns1_6());
            holder.ipv6_dns2.setText(server.getDns2_6());
            // Every row except the last gets a divider. For the background, a single row uses
            // top_bottom, the first row top, the last row bottom and the rest middle; with three
            // rows, positions 0, 1 and 2 get top, middle and bottom.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            holder.itemView.setBackgroundResource(position == 0 ? (getItemCount() == 1 ? R.drawable.item_top_bottom : R.drawable.item_top) : position == getItemCount() - 1 ? R.drawable.item_bottom : R.drawable.item_middle);
            holder.body.setBackgroundResource(position == getItemCount() - 1 ? R.drawable.item_bottom_body : R.drawable.item_middle_body);
            // Side margins are 15 dp. The first row also gets 15 dp above it, and the last row 90
            // dp below it.
            Utility.setMargin(holder.itemView, dp15, position == 0 ? dp15 : 0, dp15, position == getItemCount() - 1 ? dp90 : 0);


            // Pro and Free rows look up their loaded server by name to decide how addresses are
            // shown. The exit flag stops the loop after the first match.
            if (server.type == DNSItem.Service.Pro || server.type == DNSItem.Service.Free) {
                boolean exit = false;
                for (int j = 0; j < Loading.app_servers.size() && !exit; j++) {
                    if (Loading.app_servers.get(j).getName() == server.getName()) {
                        // Pro entries hide all four addresses, replace both headings with a fixed
                        // text and have no delete button.
                        if (Loading.app_servers.get(j).getTypeServer().equals("pro")) {
                            exit = true;
                            holder.ipv4_dns1.setVisibility(View.INVISIBLE);
                            holder.ipv4_dns2.setVisibility(View.INVISIBLE);
                            holder.ipv6_dns1.setVisibility(View.INVISIBLE);
                            holder.ipv6_dns2.setVisibility(View.INVISIBLE);

                            holder.textIPV4G1.setText("آدرس این سرور غیر قابل نمایش است");
                            holder.textIPV6G1.setText("آدرس این سرور غیر قابل نمایش است");
                            holder.deleteItem.setVisibility(View.GONE);
                        } else if (Loading.app_servers.get(j).getTypeServer().equals("free")) {
                            // Free entries show their addresses. The headings set from resources
                            // are overwritten at once by the fixed text that follows.
                            exit = true;

                            holder.ipv4_dns1.setVisibility(View.VISIBLE);
                            holder.ipv4_dns2.setVisibility(View.VISIBLE);
                            holder.ipv6_dns1.setVisibility(View.VISIBLE);
                            holder.ipv6_dns2.setVisibility(View.VISIBLE);

                            holder.textIPV4G1.setText(R.string.addresses_ipv4);
                            holder.textIPV6G1.setText(R.string.addresses_ipv6);

                            holder.textIPV4G1.setText("آدرس این سرور قابل نمایش است");
                            holder.textIPV6G1.setText("آدرس این سرور قابل نمایش است");

                            holder.deleteItem.setVisibility(View.GONE);
                        }
                    }

                }
            } else {

                // All other rows, Custom and Public, show their addresses and a delete button.
                // Views are recycled, so every visibility is set explicitly here.
                holder.ipv4_dns1.setVisibility(View.VISIBLE);
                holder.ipv4_dns2.setVisibility(View.VISIBLE);
                holder.ipv6_dns1.setVisibility(View.VISIBLE);
                holder.ipv6_dns2.setVisibility(View.VISIBLE);

                holder.textIPV4G1.setText(R.string.addresses_ipv4);
                holder.textIPV6G1.setText(R.string.addresses_ipv6);

                holder.textIPV4G1.setText("آدرس این سرور قابل نمایش است");
                holder.textIPV6G1.setText("آدرس این سرور قابل نمایش است");

                holder.deleteItem.setVisibility(View.VISIBLE);

                // The name used to find the stored entry, taken from the title text and trimmed.
                String title_item = spannableString.toString().trim();

                holder.deleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the stored custom entry is matched by its name
                        boolean found = false;
                        ArrayList<Object> list = tinyDB.getListObject("custom_dnsitem", DNSItem.class);
                        for (int i = 0; i < list.size() && !found; i++) {
                            // The first stored entry whose name is the row's name is removed. The
                            // list is written back even when nothing matched.
                            if (((DNSItem) list.get(i)).getName().trim().equals(title_item)) {
                                found = true;
                                list.remove(i);
                                Utility.ToastUtility.show(context, "دی ان اس " + title_item + " حذف شد");
                            }
                        }


                        tinyDB.putListObject("custom_dnsitem", list);

                        // The stored list is written first, then the row is removed from the
                        // adapter by its position at tap time.
                        deleteItem(mAdapter, holder.getAdapterPosition());
                    }
                });

            }
        }

        /**
         * Removes the row from filteredItems by position, then removes the same item from items
         * through equals, that is, by id.
         */
        private void deleteItem(ServersAdapter mAdapter, int position) {
            mAdapter.items.remove(mAdapter.filteredItems.remove(position));
            mAdapter.notifyItemRemoved(position);

        }

        public DNSItem getServer(int position) {
            return filteredItems.get(position);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }


        /**
         * Returns the first item in the full list, shown or not, that has an address equal to ip,
         * or null if there is none.
         */
        public DNSItem contains(String ip) {
            for (DNSItem item : items) if (item.getDNS().contains(ip)) return item;
            return null;
        }

        /**
         * Exact, case-sensitive match over the full list, including rows hidden by filters.
         */
        public DNSItem containsName(String name) {
            for (DNSItem item : items) if (item.getName().equals(name)) return item;
            return null;
        }

        /**
         * The first child is kept as a fixed header and every other child is dropped, so rebinding
         * a recycled row does not stack old tags.
         */
        private void createTags(LinearLayout parent, DNSItem.Features[] features) {
            View view = parent.getChildAt(0);
            parent.removeAllViews();
            parent.addView(view, 0);
            ArrayList<DNSItem.Features> listFeatures = new ArrayList<>(Arrays.asList(features));

            // Tags are ordered by enum name, ignoring case; Privacy, for example, comes before
            // Security.
            Collections.sort(listFeatures, new Comparator<DNSItem.Features>() {
                @Override
                public int compare(DNSItem.Features features, DNSItem.Features t1) {
                    return features.toString().compareToIgnoreCase(t1.toString());
                }
            });

            for (DNSItem.Features feature : listFeatures) {
                // A tag that fails to inflate or fill is skipped without affecting the others.
                try {
                    View tagView = mInflater.inflate(R.layout.fragment_dns_item, null);
                    ImageView icon = tagView.findViewById(R.id.icon);
                    TextView desc = tagView.findViewById(R.id.desc);
                    switch (feature) {
                        case Security:
                            icon.setImageResource(R.drawable.vector_security);
                            desc.setText(R.string.block_security);
                            parent.addView(tagView);
                            break;
                        case AdBlocking:
                            icon.setImageResource(R.drawable.vector_ad);
                            desc.setText(R.string.block_ads_trackers);
                            parent.addView(tagView);
                            break;
                        case GamblingDrugsAlc:
                            icon.setImageResource(R.drawable.vector_other);
                            desc.setText(R.string.block_others);
                            parent.addView(tagView);
                            break;
                        case Uncensored:
                            icon.setImageResource(R.drawable.vector_world);
                            desc.setText(R.string.block_uncensored);
                            parent.addView(tagView);
                            break;
                        case Privacy:
                            icon.setImageResource(R.drawable.vector_privacy);
                            desc.setText(R.string.block_privacy);
                            parent.addView(tagView);
                            break;
                        case ParentalControl:
                            icon.setImageResource(R.drawable.vector_parental);
                            desc.setText(R.string.block_parental);
                            parent.addView(tagView);
                            break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        public void expand(final DNSItem item, final int pos) {
            // Tapping an open row closes it. Tapping a closed row first closes the last open row,
            // then opens the tapped one.
            if (item.expanded) {
                collapse(true);
            } else {
                collapse(true);
                lastExpandedItem = item;
                lastExpandedItem.expanded = true;
                notifyItemChanged(pos);
                try {
                    // After 20 ms the list scrolls so that the row above the opened one sits at
                    // the top; opening position 4 targets 3, and position 0 targets 0.
                    // smoothScroller exists once the adapter is attached, which a set recyclerView
                    // shows.
                    if (recyclerView != null && recyclerView.getLayoutManager() != null)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                smoothScroller.setTargetPosition(pos == 0 ? 0 : pos - 1);
                                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            }
                        }, 20);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * lastExpandedItem is not cleared here. update_adapter lets a caller skip the row refresh.
         */
        public void collapse(boolean update_adapter) {
            if (lastExpandedItem != null) {
                lastExpandedItem.expanded = false;
                if (update_adapter)
                    notifyItemChanged(filteredItems.indexOf(lastExpandedItem));
            }
        }

        /**
         * New entries go to the front of items and show at the top after the refilter, ahead of
         * the name order, until a test sorts the list.
         */
        public void add(DNSItem item) {
            items.add(0, item);
            getFilter().filter("");
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
            // Scrolls place the target at the top edge. Speed is 60 / densityDpi milliseconds per
            // pixel; at 480 dpi that is 0.125 ms per pixel, so 1000 px take 125 ms.
            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return 60f / displayMetrics.densityDpi;
                }
            };
        }

        /**
         * Only the rows currently shown are tested, and the pool size equals their count. Each row
         * is reset, given the chosen mode and queued with the packet count, then all rows rebind
         * to show pending.
         */
        public void setSpeedTest(boolean scan, boolean avg, String amount) {
            if (scan) {
                if (pingController == null) pingController = new PingController(context, this);
                pingController.setPoolSize(getItemCount());
                for (DNSItem item : filteredItems) {
                    item.resetTime();
                    item.showAvg = avg;
                    item.speedTest = true;
                    pingController.ping(item, amount);
                }
                notifyDataSetChanged();
            } else if (pingController != null) pingController.cancel();
        }

        public boolean isScanning() {
            // False until a controller exists; after that, the controller's own running state.
            return pingController == null ? false : pingController.isRunning();
        }

        public void cleanup() {
            cleanUp = true;
            if (pingController != null) pingController.cancel();
        }

        /**
         * Refreshes the row for a reported item, found by id in filteredItems.
         */
        @Override
        public void update(DNSItem item) {
            notifyItemChanged(filteredItems.indexOf(item));
        }

        /**
         * After a test the full list is sorted by time through the filter, and the stop button is
         * released.
         */
        @Override
        public void done() {
            getFilter().filter("sort_avg");
            if (listener != null) listener.updateButton();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Only the "sort_avg" constraint reorders. It sorts the full list by getTime,
                    // ascending, so items with no result (10000) go last; for example, 35 ms, none
                    // and 12 ms become 12, 35, none. The sort changes items in place on the
                    // filter's worker thread.
                    if (constraint.toString().equals("sort_avg"))
                        Collections.sort(items, new Comparator<DNSItem>() {
                            @Override
                            public int compare(DNSItem dnsItem, DNSItem t1) {
                                return Double.compare(dnsItem.getTime(), t1.getTime());
                            }
                        });

                    // Any other constraint, search text included, filters by type only; the text
                    // is never compared with names here.
                    ArrayList<DNSItem> filtered = new ArrayList<>();
                    if (serverFilters.contains(ServerFilter.Pro) && serverFilters.contains(ServerFilter.Custom) && serverFilters.contains(ServerFilter.Free)) {
                        // When all three type filters are on, filteredItems becomes a copy of
                        // all of items, so a later sort of items on this thread never reorders the
                        // rows being shown. Public entries pass only in this case, because none of
                        // the per-type clauses below covers Service.Public.
                        filtered = new ArrayList<>(items);
                    } else for (DNSItem item : items)
                        if ((item.type == DNSItem.Service.Pro && serverFilters.contains(ServerFilter.Pro)) || (item.type == DNSItem.Service.Custom && serverFilters.contains(ServerFilter.Custom)) || (item.type == DNSItem.Service.Free && serverFilters.contains(ServerFilter.Free)))
                            filtered.add(item);

                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The new list replaces filteredItems and all rows rebind. The listener gets
                    // the new count for the empty view and the chips.
                    filteredItems = (ArrayList<DNSItem>) results.values;
                    notifyDataSetChanged();
                    if (listener != null) listener.onListChanged(getItemCount());
                    // The sorted toast shows only for a test's sort, and only while the screen is
                    // alive.
                    if (constraint.toString().equals("sort_avg") && !cleanUp)
                        Utility.ToastUtility.show(context, context.getString(R.string.servers_sorted));
                }
            };
        }

        /**
         * Adds a type and refilters; a type that is already active is ignored.
         */
        public void runFilter(ServerFilter filter) {
            if (serverFilters.contains(filter)) return;
            serverFilters.add(filter);
            getFilter().filter(searchString);
        }

        public void removeFilter(ServerFilter filter) {
            // Refilters only when the type was active.
            if (serverFilters.remove(filter)) getFilter().filter(searchString);
        }

        /**
         * Builds a chip for one active type, labelled with the enum name. Tapping it removes that
         * filter, and onListChanged then rebuilds the chips without it. The stored show_* flag is
         * not written from here.
         */
        public LinearLayout getFilterItem(final ServerFilter serverFilter) {
            LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.fragment_item_filter, null);
            TextView text = layout.findViewById(R.id.text);
            text.setText(serverFilter.toString());
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFilter(serverFilter);
                }
            });

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(dp10, dp10, 0, 0);
            layout.setLayoutParams(linearLayoutParams);
            return layout;
        }

        /**
         * Caches the row's views once per holder, so binding does no view lookups.
         */
        private static class ServersViewHolder extends RecyclerView.ViewHolder {

            private final TextView title, time, desc, type;
            private final LinearLayout areaDesc, areaFeatures, areaIPv6;
            private final RadioButton radioButton;
            private final ProgressBar progress;
            private final ImageView collapse;
            private final TextView ipv4_dns1, ipv4_dns2, ipv6_dns1, ipv6_dns2;
            private final LinearLayout header, body;
            private final View divider;
            private final TextView textIPV4G1;
            private final TextView textIPV6G1;
            private final Button deleteItem;

            public ServersViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                time = itemView.findViewById(R.id.time);
                type = itemView.findViewById(R.id.type);
                radioButton = itemView.findViewById(R.id.radio);
                progress = itemView.findViewById(R.id.progress);
                desc = itemView.findViewById(R.id.desc);
                areaDesc = itemView.findViewById(R.id.areaDesc);
                collapse = itemView.findViewById(R.id.collapse);
                areaFeatures = itemView.findViewById(R.id.areaFeatures);
                areaIPv6 = itemView.findViewById(R.id.areaIPv6);
                ipv4_dns1 = itemView.findViewById(R.id.ipv4_dns1);
                ipv4_dns2 = itemView.findViewById(R.id.ipv4_dns2);
                ipv6_dns1 = itemView.findViewById(R.id.ipv6_dns1);
                ipv6_dns2 = itemView.findViewById(R.id.ipv6_dns2);
                header = itemView.findViewById(R.id.header);
                body = itemView.findViewById(R.id.body);
                divider = itemView.findViewById(R.id.divider);
                textIPV4G1 = itemView.findViewById(R.id.textIPV4G1);
                textIPV6G1 = itemView.findViewById(R.id.textIPV6G1);
                deleteItem = itemView.findViewById(R.id.deleteItem);

            }
        }
    }

    /**
     * One server row: its identity, addresses and latest test results. The SerializedName
     * annotations set the Gson keys for these fields.
     */
    public static class DNSItem {
        /**
         * Sentinel value for min, avg and max meaning no result yet; it also makes such items sort
         * last.
         */
        public static final double default_time = 10000d;
        @SerializedName("id")
        private final long id;
        @SerializedName("type")
        private final Service type;
        @SerializedName("name")
        private final String name;
        @SerializedName("desc")
        private final String desc;
        @SerializedName("features")
        private Features[] features;
        @SerializedName("dns1_4")
        private final String dns1_4;
        @SerializedName("dns1_6")
        private final String dns1_6;
        @SerializedName("dns2_4")
        private final String dns2_4;
        @SerializedName("dns2_6")
        private final String dns2_6;
        @SerializedName("ipv6")
        private boolean ipv6;
        /**
         * UI flags: showAvg chooses which time getTime returns, expanded marks the open row, and
         * speedTest marks the row as part of a test.
         */
        public boolean showAvg = true, expanded = false, speedTest = false;

        /**
         * 0 means no error, -1 a timeout, and any other value a general error. An error is shown
         * only while no time is set.
         */
        private int error = 0;
        private double min = default_time, avg = default_time, max = default_time;

        /**
         * This constructor sets ipv6 to true whatever the IPv6 strings hold, so isIpv6 reports
         * which constructor was used. The fallback entries, for example, pass "" and still report
         * true.
         */
        public DNSItem(long id, Service type, String name, String desc, Features[] features, String dns1_4, String dns2_4, String dns1_6, String dns2_6) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.features = features;
            this.dns1_4 = dns1_4;
            this.dns1_6 = dns1_6;
            this.dns2_4 = dns2_4;
            this.dns2_6 = dns2_6;
            this.ipv6 = true;
        }

        /**
         * Sets both IPv6 addresses to "" and ipv6 to false.
         */
        public DNSItem(long id, Service type, String name, String desc, Features[] features, String dns1_4, String dns2_4) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.features = features;
            this.dns1_4 = dns1_4;
            this.dns1_6 = "";
            this.dns2_4 = dns2_4;
            this.dns2_6 = "";
            this.ipv6 = false;
        }

        public Service getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getDns1_4() {
            return dns1_4;
        }

        public String getDns2_4() {
            return dns2_4;
        }

        public String getDns1_6() {
            return dns1_6;
        }

        public String getDns2_6() {
            return dns2_6;
        }

        public ArrayList<String> getDNS() {
            ArrayList<String> list = new ArrayList<>();
            if (dns1_4 != null && !dns1_4.isEmpty()) list.add(dns1_4);
            if (dns2_4 != null && !dns2_4.isEmpty()) list.add(dns2_4);
            if (dns1_6 != null && !dns1_6.isEmpty()) list.add(dns1_6);
            if (dns2_6 != null && !dns2_6.isEmpty()) list.add(dns2_6);
            return list;
        }

        public void setError(int error) {
            this.error = error;
        }

        public boolean hasError() {
            // An error counts only while the chosen time is still default_time, so a later result
            // hides an earlier error.
            return getTime() == default_time && error != 0;
        }

        public String getError(Context context) {
            // -1 is reported as a timeout; any other value uses the general error text.
            if (error == -1) return context.getString(R.string.timed_out);
            return context.getString(R.string.error);
        }

        public void setMin(double min) {
            this.min = min;
        }

        public double getMin() {
            return min;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public double getMax() {
            return max;
        }

        public void setAvg(double avg) {
            this.avg = avg;
        }

        public double getAvg() {
            return avg;
        }

        /**
         * The time used for display and sorting: min in minimum mode, avg otherwise.
         */
        public double getTime() {
            return showAvg ? avg : min;
        }

        /**
         * Returns all three times to no result and clears the error.
         */
        public void resetTime() {
            this.min = default_time;
            this.avg = default_time;
            this.max = default_time;
            this.error = 0;
        }

        public boolean isIpv6() {
            return ipv6;
        }

        public Features[] getFeatures() {
            // A null array, such as one from an entry stored without features, is replaced once
            // with an empty one.
            if (features == null) features = new Features[0];
            return features;
        }

        /**
         * Identity is the id alone; name and addresses are ignored. The radio check, indexOf
         * lookups and update() all rely on this. Loaded servers use their index in
         * Loading.app_servers as id, the fallback entries use -1 and -2, and custom entries use the
         * creation time in milliseconds.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            DNSItem temp = (DNSItem) obj;
            return id == temp.id;
        }

        @Override
        public int hashCode() {
            // The hash uses id alone, matching equals.
            return Objects.hash(id);
        }

        /**
         * Declaration order does not decide tag order; createTags sorts the tags by name.
         */
        public enum Features {AdBlocking, Privacy, Security, Uncensored, ParentalControl, GamblingDrugsAlc}

        /**
         * The toString of these values is the type label shown on each row.
         */
        public enum Service {Public, Custom, Pro, Free}
    }
}
