/*
 * Shows one row per app rule in a list, where the user can switch each app's traffic and logging,
 * search by name, sort, filter by system and internet status, and apply one switch to every row
 * shown at once. The activity waits on a background thread until the database finishes updating,
 * then builds the nested AppRuleAdapter and runs an empty filter so the first list appears. The
 * adapter saves each change to the rule database and to the exclude_apps list in TinyDB. It calls
 * back through AppRuleListener so the activity can refresh its bulk toggles and reload the VPN
 * service on pause. The sort choice and the filter toggles are stored in TinyDB, read when the
 * adapter is built and written back whenever the user changes them.
 */
package com.bellabex.gamedns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.database.rule.Rule;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.utility.AppRuleListener;
import com.bellabex.gamedns.utility.Extra;
import com.bellabex.gamedns.utility.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Acts as the adapter's AppRuleListener. updateVPNService only sets a flag, and the reload waits
 * for onPause, so a burst of toggles leads to a single reload.
 */
public class ActivityApps extends BaseStart implements AppRuleListener {

    private RecyclerView recyclerView;
    private AppRuleAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * State of the bulk traffic toggle. updateBlockAll recomputes it from the rows shown, and the
     * all_traffic button flips it.
     */
    boolean allowTraffic;
    /**
     * State of the bulk log toggle. It is read back from the rows after each bulk change, so it
     * can differ from what the user asked for.
     */
    boolean allowLog;
    private ImageView all_traffic, all_log;
    private AppBarLayout appBarLayout;
    /**
     * Set by updateVPNService, then cleared and acted on in onPause.
     */
    private boolean reloadService = false;
    private SlidingUpPanelLayout slidingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hardware acceleration is requested before super.onCreate and setContentView. Any
        // exception from setFlags is swallowed, so the screen still opens.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Utility.ToolbarUtility.setup(this, getString(R.string.title_apps));
        appBarLayout = findViewById(R.id.appBarLayout);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Computed once for this listener: 3 dp in pixels, used as the raised elevation.
            final int elevation = Utility.dpToInt(ActivityApps.this, 3);
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The app bar stays flat only while the first row is fully visible. Any scroll
                // past it lifts the bar above the list.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    appBarLayout.setElevation(0);
                } else {
                    appBarLayout.setElevation(elevation);
                }
            }
        });
        // Loading runs off the main thread because doWork may wait on a database update.
        // initSlider and initBlockAll run at once, and their handlers check for a null mAdapter
        // until the task delivers one.
        Needle.onBackgroundThread().execute(LoadData);
        initSlider();
        initBlockAll();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sort and filter panel, then collapses an open search field, and
        // only then leaves the activity.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utility.ToastUtility.clear();
        // The flag is reset before the reload, so later toggles made after returning to this
        // screen trigger a new reload.
        if (reloadService) {
            reloadService = false;
            BlackHoleServices.reload("Change in Excluded Apps", this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load task so its UI step will not touch destroyed views. collapse(false)
        // clears the expanded mark on the last opened rule without asking for a redraw.
        LoadData.cancel();
        if (mAdapter != null) {
            mAdapter.collapse(false);
        }
    }

    @Override
    public void openPremium() {

    }

    @Override
    public void openLogs(String uid) {
        Intent intent = new Intent(this, ActivityLogs.class);
        intent.putExtra(Extra.EXTRA_UID.toString(), uid);
        startActivity(true, intent);
    }

    @Override
    public void updateVPNService() {
        // Only records that the VPN service must reload; onPause performs the reload once.
        reloadService = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apps, menu);
        initSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_filter) {
            openFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initSearchView(Menu menu) {
        // The menu must contain action_search with a SearchView action view. Its inner text field
        // is found by the AppCompat id so its text and hint can be recolored.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        EditText searchPlate = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchPlate.setTextColor(getResources().getColor(R.color.colorTint));
        searchPlate.setHintTextColor(getResources().getColor(R.color.white24));
        // Unlimited max width lets the expanded search field take the whole toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint) + "...");
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarHome(true);
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the home arrow while searching. onClose, the focus listener and
                // onBackPressed show it again.
                showToolbarHome(false);
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty query closes the search field, so an unused search
                // does not stay open.
                if (!hasFocus && mSearchView.getQuery().toString().isEmpty()) {
                    mSearchView.onActionViewCollapsed();
                    showToolbarHome(true);
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting text that is already applied skips a second filter run. Focus is
                // cleared either way.
                if (mAdapter != null && !mAdapter.getSearchString().equals(query)) {
                    mAdapter.getFilter().filter(query);
                }
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mAdapter != null) {
                    // Every keystroke refilters. Nothing happens until LoadData has delivered the
                    // adapter.
                    mAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    public void showToolbarHome(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(show); //showHome
            actionBar.setDisplayHomeAsUpEnabled(show); //showHomeUp
        }
    }

    /**
     * Background task that builds the adapter and then installs it on the UI thread through
     * Needle.
     */
    private final UiRelatedTask<AppRuleAdapter> LoadData = new UiRelatedTask<AppRuleAdapter>() {
        @Override
        public AppRuleAdapter doWork() {
            // Polls every half second until the database update ends, so the adapter is built from
            // the finished rule set. An interrupt is printed and the wait goes on.
            while (getApp().database().isUpdateRunning()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The activity is passed both as the Context and as the AppRuleListener.
            return new AppRuleAdapter(ActivityApps.this , getApp().database().getRules().values(), ActivityApps.this);
        }

        @Override
        public void thenDoUiRelatedWork(AppRuleAdapter adapter) {
            mAdapter = adapter;
            // The list stays hidden until publishResults makes it visible. The empty query shows
            // every rule that passes the stored filters.
            recyclerView.setVisibility(View.INVISIBLE);
            recyclerView.setAdapter(mAdapter);
            mAdapter.getFilter().filter("");
        }
    };

    private void initBlockAll() {
        all_traffic = findViewById(R.id.all_traffic);
        all_log = findViewById(R.id.all_log);

        all_traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bulk toggles do nothing until the adapter exists, or while the inherited
                // hasSubsRun flag is false.
                if (!hasSubsRun || mAdapter == null) {
                    return;
                }
                // Flips the bulk state, applies it to every row shown, then recomputes both icons
                // from those rows.
                allowTraffic = !allowTraffic;
                mAdapter.updateChanges(ChangeType.Traffic, allowTraffic);
                updateBlockAll();
            }
        });

        all_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasSubsRun || mAdapter == null) {
                    return;
                }
                allowLog = !allowLog;
                mAdapter.updateChanges(ChangeType.Log, allowLog);
                // The state is read back after the change. Rows with traffic off keep their log
                // value, so turning log on when no shown row has traffic leaves allowLog false and
                // the icon unchecked.
                allowLog = mAdapter.changeAllowed(ChangeType.Log);
                all_log.setImageResource(allowLog ? R.drawable.vector_check_all : R.drawable.vector_uncheck_all);
            }
        });
    }

    public void updateBlockAll() {
        if (mAdapter == null) {
            return;
        }
        // The traffic icon is checked when at least one shown row has traffic on, and always when
        // hasSubsRun is false. The log icon needs hasSubsRun and a shown row with both traffic and
        // log on. Example: row A has traffic on and log off, row B has traffic off; traffic is
        // checked and log is unchecked.
        allowTraffic = !hasSubsRun || mAdapter.changeAllowed(ChangeType.Traffic);
        all_traffic.setImageResource(allowTraffic ? R.drawable.vector_check_all : R.drawable.vector_uncheck_all);
        allowLog = hasSubsRun && mAdapter.changeAllowed(ChangeType.Log);
        all_log.setImageResource(allowLog ? R.drawable.vector_check_all : R.drawable.vector_uncheck_all);
        // The app bar holding the bulk toggles is hidden while the filtered list is empty.
        appBarLayout.setVisibility(mAdapter == null || mAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onListChanged() {
        updateBlockAll();
        // The progress view is hidden at the first list change, which comes from the first
        // publishResults.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void initSlider() {
        slidingLayout = findViewById(R.id.sliding_layout);
        // Touch dragging is off, so the panel only moves by code: openFilter, the blank area, the
        // close button and back.
        slidingLayout.setTouchEnabled(false);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // Last offset seen while sliding; 1 means the panel reached the top.
            private float previousOffset = 0f;
            @Override
            public void onPanelSlide(View panel, float offset) {
                previousOffset = offset;
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // State changes are ignored while the filter area is hidden.
                if (findViewById(R.id.filterArea).getVisibility() != View.VISIBLE) {
                    return;
                }
                // The anchored state is never kept. The panel snaps to expanded if the last slide
                // offset was 1, and to collapsed otherwise.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    if (previousOffset == 1) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    } else {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // Once collapsed, the filter area is hidden again, so openFilter must make it
                    // visible before expanding.
                    findViewById(R.id.filterArea).setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.blankArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        findViewById(R.id.closeFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        RadioButton radio_app_name = findViewById(R.id.radio_app_name);
        RadioButton radio_update = findViewById(R.id.radio_update);
        RadioButton radio_block_status = findViewById(R.id.radio_block_status);

        // The stored key is the index of the checked radio button: 0 sorts by name, 1 by last
        // update, 2 by block status. Any other value leaves no button checked.
        int sort_apps_key = tinyDB.getInt("sort_apps_key", 0);
        if (sort_apps_key == 0) {
            radio_app_name.setChecked(true);
        } else if (sort_apps_key == 1) {
            radio_update.setChecked(true);
        } else if (sort_apps_key == 2) {
            radio_block_status.setChecked(true);
        }

        ((RadioGroup) findViewById(R.id.radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The key is the button's child index in the group, so the order of the radio
                // buttons in the layout must match the keys 0, 1 and 2 that the filter uses.
                int selectedId = group.indexOfChild(group.findViewById(checkedId));
                tinyDB.putInt("sort_apps_key", selectedId);
                // Refilters with the current search string only when the sort really changed,
                // because sorting happens inside the filter.
                if (mAdapter != null && mAdapter.getSort() != selectedId) {
                    mAdapter.setSort(selectedId);
                    mAdapter.getFilter().filter(mAdapter.getSearchString());
                }
            }
        });

        // Each chip toggles one AppFilter in the adapter and saves its state.
        createFilterItem(findViewById(R.id.nonSystem), AppFilter.NonSystem);
        createFilterItem(findViewById(R.id.system), AppFilter.System);
        createFilterItem(findViewById(R.id.internet), AppFilter.Internet);
        createFilterItem(findViewById(R.id.noInternet), AppFilter.NoInternet);
    }

    private void openFilter() {
        if (mAdapter != null) {
            // Chip backgrounds are refreshed from the adapter's current filter list before the
            // panel opens.
            findViewById(R.id.nonSystem).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.NonSystem) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            findViewById(R.id.system).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.System) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            findViewById(R.id.internet).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.Internet) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            findViewById(R.id.system).setActivated(mAdapter.appFilters.contains(AppFilter.System));
            findViewById(R.id.noInternet).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.NoInternet) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            findViewById(R.id.filterArea).setVisibility(View.VISIBLE);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Adding or removing a filter makes the adapter refilter. The matching show_ key in TinyDB
     * records the new state, so the next adapter starts with it.
     */
    private void createFilterItem(View v, AppFilter filter) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter == null) {
                    return;
                }
                // The chip works as a toggle, based on whether the adapter currently holds this
                // filter.
                if (mAdapter.appFilters.contains(filter)) {
                    mAdapter.removeFilter(filter);
                    v.setBackgroundResource(R.drawable.view_filter_off);
                    if (filter == AppFilter.NonSystem) {
                        tinyDB.putBoolean("show_non_system", false);
                    }
                    if (filter == AppFilter.System) {
                        tinyDB.putBoolean("show_system", false);
                    }
                    if (filter == AppFilter.Internet) {
                        tinyDB.putBoolean("show_internet", false);
                    }
                    if (filter == AppFilter.NoInternet) {
                        tinyDB.putBoolean("show_no_internet", false);
                    }
                } else {
                    mAdapter.runFilter(filter);
                    v.setBackgroundResource(R.drawable.view_filter_on);
                    if (filter == AppFilter.NonSystem) {
                        tinyDB.putBoolean("show_non_system", true);
                    }
                    if (filter == AppFilter.System) {
                        tinyDB.putBoolean("show_system", true);
                    }
                    if (filter == AppFilter.Internet) {
                        tinyDB.putBoolean("show_internet", true);
                    }
                    if (filter == AppFilter.NoInternet) {
                        tinyDB.putBoolean("show_no_internet", true);
                    }
                }
            }
        });
    }

    /**
     * Keeps two lists. appRules holds all rules in name order and is not replaced after
     * construction. filteredAppRules holds the rows shown; it starts as a copy of the input and is
     * replaced by each filter result.
     */
    public static class AppRuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        private String searchString = "";
        private Filter filter;
        private Rule lastExpandedRule;
        /**
         * Position used to redraw the last expanded row when it collapses with animation.
         */
        private int lastExpandedPos;
        private final PackageManager packageManager;
        private final LayoutInflater mInflater;
        private final Context context;
        private final int dp15;
        private final int dp55;
        /**
         * The uids, as strings, of apps whose traffic is off. It is written back to TinyDB under
         * exclude_apps after each traffic change.
         */
        private final ArrayList<String> excludeApps;
        private RecyclerView recyclerView;
        private RecyclerView.SmoothScroller smoothScroller;
        private final AppRuleListener listener;
        private boolean hasSubscription = false;
        private final TinyDB tinyDB;
        /**
         * 0 for name, 1 for last update, 2 for block status; read inside performFiltering.
         */
        private int sort = 0;
        /**
         * Active filters. A rule passes only when its system flag matches NonSystem or System and
         * its internet status matches Internet or NoInternet.
         */
        private final List<AppFilter> appFilters = new ArrayList<>();

        private ArrayList<Rule> filteredAppRules;
        private ArrayList<Rule> appRules;

        public AppRuleAdapter(Context context, Collection<Rule> apps, AppRuleListener listener) {
            this.tinyDB = new TinyDB(context);
            this.context = context;
            // Null entries are removed so the name comparator can call getName on every element.
            appRules = new ArrayList<>(apps);
            appRules.removeAll(Collections.singleton(null));
            filteredAppRules = new ArrayList<>(apps);
            packageManager = context.getPackageManager();
            mInflater = LayoutInflater.from(context);
            this.listener = listener;
            this.excludeApps = tinyDB.getListString("exclude_apps");
            this.sort = tinyDB.getInt("sort_apps_key", 0);
            this.hasSubscription = Settings.hasSubscription(context);
            dp55 = Utility.dpToInt(context, 55);
            dp15 = Utility.dpToInt(context, 15);
            // Case-insensitive name order. Sorts 0 and 2 keep this order, and sort 1 re-sorts each
            // result.
            Collections.sort(appRules, new Comparator<Rule>() {
                @Override
                public int compare(Rule a, Rule b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });

            // By default, non-system apps and apps with internet are shown. If every stored flag
            // is false, that default pair is restored, so a new adapter never starts with no
            // filters.
            if (tinyDB.getBoolean("show_non_system", true)) {
                appFilters.add(AppFilter.NonSystem);
            }
            if (tinyDB.getBoolean("show_system", false)) {
                appFilters.add(AppFilter.System);
            }
            if (tinyDB.getBoolean("show_internet", true)) {
                appFilters.add(AppFilter.Internet);
            }
            if (tinyDB.getBoolean("show_no_internet", false)) {
                appFilters.add(AppFilter.NoInternet);
            }
            if (appFilters.isEmpty()) {
                appFilters.add(AppFilter.NonSystem);
                appFilters.add(AppFilter.Internet);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppRuleViewHolder(mInflater.inflate(R.layout.adapter_apps_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AppRuleViewHolder row = (AppRuleViewHolder) holder;
            final Rule appRule = getAppRule(position);
            try {
                // The icon comes from the rule's first package. A package that is not found falls
                // back to the generic Android icon.
                row.appIcon.setImageDrawable(packageManager.getApplicationIcon(appRule.apps.get(0).packageName));
            } catch (PackageManager.NameNotFoundException e) {
                row.appIcon.setImageResource(R.drawable.ic_android);
            }
            final String name = appRule.getName();
            SpannableString ss = new SpannableString(name);
            // Highlights the first match of the query, which the filter has already trimmed and
            // lowercased, within the lowercased name. Example: name "Chrome" with query "rom"
            // gives start 2 and end 5, so "rom" is colored.
            if (!searchString.isEmpty() && name.toLowerCase().contains(searchString)) {
                int startPos = name.toLowerCase().indexOf(searchString);
                int endPos = startPos + searchString.length();
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            row.title.setText(ss);

            // Without a subscription the traffic icon is drawn at full opacity, and a tap opens
            // premium instead of changing anything.
            row.traffic.setAlpha(appRule.traffic || !hasSubscription ? 0.87f : 0.3f);
            row.traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSubscription) {
                        if (listener != null) {
                            listener.openPremium();
                        }
                        return;
                    }
                    // Turning traffic on removes the uid from exclude_apps. Turning it off adds
                    // the uid only if it is absent, so this path adds no duplicates.
                    if (!appRule.traffic) {
                        excludeApps.remove(String.valueOf(appRule.uid));
                        appRule.traffic = true;
                    } else {
                        appRule.traffic = false;
                        if (!excludeApps.contains(String.valueOf(appRule.uid))) {
                            excludeApps.add(String.valueOf(appRule.uid));
                        }
                    }
                    // Order: store exclude_apps, save the rule, show the message, flag the VPN
                    // reload, refresh the bulk toggles, redraw this row.
                    tinyDB.putListString("exclude_apps", excludeApps);
                    saveChanges(appRule);
                    Utility.ToastUtility.show(context, String.format(context.getString(appRule.traffic ? R.string.traffic_enabled : R.string.traffic_disabled), name));
                    if (listener != null) {
                        listener.updateVPNService();
                    }
                    if (listener != null) {
                        listener.onListChanged();
                    }
                    notifyItemChanged(position);
                }
            });

            // The log icon gets a ripple and full opacity only when traffic is on and a
            // subscription exists. A tap while traffic is off only shows a message.
            setTypeView(row.log, appRule.traffic && hasSubscription, true);
            row.log.setAlpha(appRule.log && appRule.traffic && hasSubscription ? 0.87f : 0.3f);
            row.log.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasSubscription) {
                        if (listener != null) {
                            listener.openPremium();
                        }
                        return;
                    }
                    if (!appRule.traffic) {
                        Utility.ToastUtility.show(context, String.format(context.getString(R.string.traffic_needs_enabled), name));
                        return;
                    }
                    appRule.log = !appRule.log;
                    saveChanges(appRule);
                    Utility.ToastUtility.show(context, String.format(context.getString(appRule.log ? R.string.logging_enabled : R.string.logging_disabled), name));
                    if (listener != null) {
                        listener.onListChanged();
                    }
                    notifyItemChanged(position);
                }
            });

            // At most one row is expanded at a time, because expand collapses the previous row
            // first.
            row.body.setVisibility(appRule.expanded ? View.VISIBLE : View.GONE);
            row.collapse.setRotation(appRule.expanded ? 180f : 0f);
            row.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expand(appRule, position);
                }
            });
            row.connections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.openLogs(String.valueOf(appRule.uid));
                    }
                }
            });

            // There is no divider after the last row. Every row gets 15 dp side margins, and dp55
            // goes to the first row in the second margin slot and to the last row in the fourth.
            row.divider.setVisibility(position != getItemCount() - 1 ? View.VISIBLE : View.GONE);
            row.itemView.setBackgroundResource(R.drawable.item_top_bottom_color_loading);
            row.body.setBackgroundResource(R.drawable.item_top_bottom_color_loading);
            Utility.setMargin(row.itemView, dp15, position == 0 ? dp55 : 0, dp15, position == getItemCount() - 1 ? dp55 : 0);
        }

        /**
         * Clickable views get the theme's selectable background, borderless or not. Other views
         * have their background cleared with resource 0.
         */
        private void setTypeView(View view, boolean clickable, boolean borderless) {
            if (clickable) {
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(borderless ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground, outValue, true);
                view.setBackgroundResource(outValue.resourceId);
            } else {
                view.setBackgroundResource(0);
            }
        }

        public Rule getAppRule(int position) {
            return filteredAppRules.get(position);
        }

        @Override
        public int getItemCount() {
            return filteredAppRules.size();
        }

        /**
         * Every rule change is written through the app database's updateRule.
         */
        public void saveChanges(Rule... rules) {
            MyApp.getInstance().database().updateRule(rules);
        }

        /**
         * Changes only filteredAppRules, so hidden rows keep their state. Log changes skip rows
         * with traffic off. Traffic changes also update exclude_apps and flag the VPN reload. Then
         * all shown rules are saved at once and every row is redrawn.
         */
        public void updateChanges(ChangeType change, boolean allow) {
            for (Rule rule : filteredAppRules) {
                switch (change) {
                    case Traffic:
                        rule.traffic = allow;
                        if (rule.traffic) {
                            excludeApps.remove(String.valueOf(rule.uid));
                        } else if (!excludeApps.contains(String.valueOf(rule.uid))) {
                            excludeApps.add(String.valueOf(rule.uid));
                        }
                        break;
                    case Log:
                        if (rule.traffic) {
                            rule.log = allow;
                        }
                        break;
                }
            }

            if (change == ChangeType.Traffic) {
                tinyDB.putListString("exclude_apps", excludeApps);
                if (listener != null) {
                    listener.updateVPNService();
                }
            }
            saveChanges(filteredAppRules.toArray(new Rule[]{}));
            notifyItemRangeChanged(0, getItemCount());
        }

        /**
         * Returns true as soon as one shown row has the setting on; for Log, that row must also
         * have traffic on. An empty list gives false.
         */
        public boolean changeAllowed(ChangeType change) {
            for (Rule rule : filteredAppRules) {
                switch (change) {
                    case Traffic:
                        if (rule.traffic) return true;
                        break;
                    case Log:
                        if (rule.traffic && rule.log) return true;
                        break;
                }
            }
            return false;
        }

        /**
         * One Filter for all requests: its worker thread runs them in order and drops any still
         * waiting when a newer one comes, so the last query's result is the one shown.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Any expanded row is closed without a redraw, since publishResults redraws
                    // the whole list.
                    collapse(false);
                    ArrayList<Rule> filteredList;
                    // Both the name match below and the highlight in onBindViewHolder use this
                    // stored query.
                    searchString = charSequence.toString().trim().toLowerCase();

                    // With neither NonSystem nor System active, no rule could pass, so the result
                    // is empty without a scan.
                    if (appFilters.contains(AppFilter.NonSystem) || appFilters.contains(AppFilter.System)) {
                        filteredList = new ArrayList<>();
                        List<Rule> trafficOff = new ArrayList<>();
                        List<Rule> logOff = new ArrayList<>();
                        for (Rule rule : appRules) {
                            // Example: with NonSystem and Internet on and the query "ma", a
                            // non-system app named "Maps" that has internet passes all checks. The
                            // same app without internet is dropped unless NoInternet is on.
                            if (!searchString.isEmpty() && !rule.getName().toLowerCase().contains(searchString)) {
                                continue;
                            }
                            if (rule.system && !appFilters.contains(AppFilter.System)) {
                                continue;
                            }
                            if (!rule.system && !appFilters.contains(AppFilter.NonSystem)) {
                                continue;
                            }
                            if (rule.hasInternet(packageManager) && !appFilters.contains(AppFilter.Internet)) {
                                continue;
                            }
                            if (!rule.hasInternet(packageManager) && !appFilters.contains(AppFilter.NoInternet)) {
                                continue;
                            }
                            // Block-status sort makes three groups: traffic and log on first, then
                            // traffic on with log off, then traffic off. Each group keeps the name
                            // order of appRules.
                            if (sort == 2) {
                                if (!rule.traffic) {
                                    trafficOff.add(rule);
                                } else if (!rule.log) {
                                    logOff.add(rule);
                                } else {
                                    filteredList.add(rule);
                                }
                            } else {
                                filteredList.add(rule);
                            }
                        }
                        if (sort == 2) {
                            filteredList.addAll(logOff);
                            filteredList.addAll(trafficOff);
                        }
                    } else {
                        filteredList = new ArrayList<>();
                    }

                    // Sort 1 orders the result by last update, newest first. Collections.sort is
                    // stable, so rules with equal times keep their earlier order.
                    if (sort == 1) {
                        Collections.sort(filteredList, new Comparator<Rule>() {
                            @Override
                            public int compare(Rule a, Rule b) {
                                return Long.compare(b.getLastUpdate(), a.getLastUpdate());
                            }
                        });
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the shown list on the UI thread. recyclerView is set in
                    // onAttachedToRecyclerView, which runs when LoadData installs the adapter,
                    // before its first filter.
                    filteredAppRules = (ArrayList<Rule>) filterResults.values;
                    notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onListChanged();
                    }
                }
            };
            return filter;
        }

        /**
         * Adds a filter only once and refilters with the current query. removeFilter refilters
         * only when the filter was present.
         */
        public void runFilter(AppFilter filter) {
            if (appFilters.contains(filter)) {
                return;
            }
            appFilters.add(filter);
            getFilter().filter(getSearchString());
        }

        public void removeFilter(AppFilter filter) {
            if (appFilters.remove(filter)) {
                getFilter().filter(getSearchString());
            }
        }

        public String getSearchString() {
            return searchString;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public int getSort() {
            return sort;
        }

        /**
         * Tapping an expanded row closes it. Tapping another row closes the previous one and opens
         * this one, redrawing both rows.
         */
        public void expand(final Rule rule, final int position) {
            if (rule.expanded) {
                collapse(true);
                return;
            }
            collapse(true);
            lastExpandedPos = position;
            lastExpandedRule = rule;
            rule.expanded = true;
            notifyItemChanged(position);
        }

        public void collapse(boolean anim) {
            if (lastExpandedRule != null) {
                lastExpandedRule.expanded = false;
                if (anim) {
                    notifyItemChanged(lastExpandedPos);
                }
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
            // Scrolls at 60 ms per inch at the screen's density and snaps the target row to the
            // top.
            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return 60f / displayMetrics.densityDpi;
                }

                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
        }

        /**
         * Looks up the row's views once for each inflated row.
         */
        private static class AppRuleViewHolder extends RecyclerView.ViewHolder {
            private final ImageView appIcon;
            private final TextView title;
            private final ImageView traffic;
            private final ImageView log;
            private final ImageView collapse;
            private final RelativeLayout connections;
            private final LinearLayout header;
            private final LinearLayout body;
            private final View divider;

            private AppRuleViewHolder(View view) {
                super(view);
                appIcon = view.findViewById(R.id.appIcon);
                title = view.findViewById(R.id.title);
                traffic = view.findViewById(R.id.traffic);
                log = view.findViewById(R.id.log);
                collapse = view.findViewById(R.id.collapse);
                connections = view.findViewById(R.id.appsConnection);
                header = view.findViewById(R.id.header);
                body = view.findViewById(R.id.body);
                divider = view.findViewById(R.id.divider);
            }
        }
    }

    public enum ChangeType {Traffic, Log}

    /**
     * Two pairs: NonSystem and System choose by the system flag, Internet and NoInternet by
     * internet status.
     */
    public enum AppFilter {
        NonSystem(0), System(1), Internet(2), NoInternet(3);

        private AppFilter(int pos) {
            this.pos = pos;
        }
        private int pos;
    }
}
