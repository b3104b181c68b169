/*
 * Shows logged app connections as a paged list grouped by app and day, with search, per-app and
 * per-day filters, multi-select deletion and a slide-up panel that holds either the filter
 * controls or a detail sheet for one destination. The activity builds ConnectionsAdapter on a
 * background thread, and the adapter then reads pages from the database on its own serial
 * executor. Filter values live in the LogFilter enum constants, which the activity and adapter
 * share. The adapter calls back through AppLogListener to refresh filter chips, toggle loading,
 * open the detail sheet or start the action mode. The detail sheet combines a WhoIs lookup drawn
 * on an osmdroid map with counts and related apps read from the database.
 */
package com.bellabex.gamedns.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.bas.BaseActivity;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.cloud.Cloud;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.applog.AppConnection;
import com.bellabex.gamedns.database.applog.AppLogConnection;
import com.bellabex.gamedns.database.rule.Rule;
import com.bellabex.gamedns.model.Logs;
import com.bellabex.gamedns.utility.AppLogListener;
import com.bellabex.gamedns.utility.CustomDialog;
import com.bellabex.gamedns.utility.Extra;
import com.bellabex.gamedns.utility.Listener;
import com.bellabex.gamedns.utility.Utility;
import com.bellabex.gamedns.utility.language.Language;
import com.bellabex.gamedns.view.LockableScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import needle.BackgroundThreadExecutor;
import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ActivityLogs extends BaseActivity implements AppLogListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConnectionsAdapter mAdapter;
    private SlidingUpPanelLayout slidingLayout;
    private BackgroundThreadExecutor backgroundThreadExecutor;
    private DatePickerDialog datePickerDialog;

    private FlexboxLayout viewsFilter, dateFilter;
    private SearchView mSearchView;

    /**
     * Filled by ConnectionsAdapter.onBindViewHolder with one name and address pair per bind, so it
     * grows with scrolling and holds repeats. The end-of-list click reads it back, and onCreate
     * empties it. Being static, it is shared by every instance.
     */
    public static List<Logs> my_logs = new ArrayList<>();
    /**
     * True while the activity was opened for a single uid; in that state back leaves the activity
     * instead of removing the app filter. It is cleared once the user picks an app filter from a
     * row.
     */
    private boolean justUID = false;

    private TextView infoTitle, totalConnections, todayConnections;
    private LinearLayout otherIPsArea, locationArea;
    private TextView otherIPsTitle, otherIPsContent;
    private AppCompatImageView locationFlag;
    private TextView locationTitle, locationAddress;
    private FlexboxLayout locationOrg;
    private TextView locationISP, locationOrganization;
    private TextView otherAppsTitle;
    private AppCompatImageView resizeMap;
    private LockableScrollView scrollView;
    private RecyclerView otherConnections, otherApps;

    private RelativeLayout openStreetMapArea;
    private MapView openStreetMap;
    /**
     * Map heights in pixels, measured on the first resize click; -1 means not measured yet.
     */
    private int resizeMapMin = -1, resizeMapMax = -1;
    private boolean mapExpanded = false;

    /**
     * doWork runs on the background executor because the adapter constructor queries the first
     * page from the database. The UI part then attaches the adapter and applies any uid passed in
     * the intent.
     */
    private final UiRelatedTask<ConnectionsAdapter> LoadData = new UiRelatedTask<ConnectionsAdapter>() {

        @Override
        public ConnectionsAdapter doWork() {
            return new ConnectionsAdapter(ActivityLogs.this, ActivityLogs.this);
        }

        @Override
        public void thenDoUiRelatedWork(ConnectionsAdapter data) {
            mAdapter = data;
            recyclerView.setAdapter(mAdapter);
            findViewById(R.id.progress).setVisibility(View.GONE);

            // The uid arrives as a string extra and is parsed to an int, so the filter compares it
            // against the stored uids.
            String uid = getIntent().getStringExtra(Extra.EXTRA_UID.toString());
            if (uid != null && !uid.isEmpty()) {
                justUID = true;
                // The list stays hidden until runFilter's UI step shows it again, so the
                // unfiltered rows never flash on screen first.
                recyclerView.setVisibility(View.GONE);
                mAdapter.runFilter(LogFilter.Application.setUid(Integer.parseInt(uid)));
            } else
                updateFilterItems();

            showLoading(false);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static list outlives the activity, so it is emptied here to drop pairs from an
        // earlier instance.
        my_logs.clear();

        setContentView(R.layout.activity_logs);

        Utility.ToolbarUtility.setup(this, getString(R.string.title_logs));

        recyclerView = findViewById(R.id.mApps);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.empty).setVisibility(View.GONE);

        // One serial executor, so the adapter load here and any later background work run one at a
        // time in submit order.
        backgroundThreadExecutor = Needle.onBackgroundThread().serially();
        backgroundThreadExecutor.execute(LoadData);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.backgroundCardView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mAdapter != null) {
                    mAdapter.resetQueryTime();
                    // Reloads as many rows as are already loaded, and at least one page. With 698
                    // rows loaded it reloads 698; with 120 after filtering it reloads 349.
                    mAdapter.runFilter(null, Math.max(ConnectionsAdapter.amount, mAdapter.getRealItemCount()));
                }
            }
        });

        initSlider();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String uid = intent.getStringExtra(Extra.EXTRA_UID.toString());
        // Before the adapter exists the new uid is ignored, and only the filter chips are
        // refreshed.
        if (uid != null && !uid.isEmpty() && mAdapter != null) {
            mAdapter.resetQueryTime();
            mAdapter.runFilter(LogFilter.Application.setUid(Integer.parseInt(uid)));
        } else
            updateFilterItems();
    }

    @Override
    public void allowBackPress() {
        justUID = false;
    }

    @Override
    public void onBackPressed() {
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            if (mapExpanded) {
                resizeMap.performClick();
            } else
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
        } else if (!justUID && mAdapter != null && mAdapter.logFilters.contains(LogFilter.Application)) {
            mAdapter.removeFilter(LogFilter.Application);
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending background work so its UI step does not run against the destroyed views.
        LoadData.cancel();

        if (mAdapter != null)
            mAdapter.cleanup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logs, menu);

        initSearchView(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.action_filter) {
            openFilter();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initSearchView(Menu menu) {
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search field inside the SearchView is looked up by the AppCompat id so its text and
        // hint colours can be set.
        EditText searchEditText = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.background));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white24));
        // Lets the expanded search field take the full toolbar width instead of the default cap.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint_logs) + "...");

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarHome(true);
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolbarHome(false);
            }
        });

        // Losing focus with an empty query collapses the search back to its icon and brings back
        // the home button.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && mSearchView.getQuery().toString().isEmpty()) {
                    mSearchView.onActionViewCollapsed();
                    showToolbarHome(true);
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // The query is compared with spaces removed on both sides and lowercased, so no
                // refilter runs when only spacing or case differs. For example, stored "google"
                // and typed "Goo gle" are equal here.
                if (mAdapter != null && !mAdapter.getSearchString().replace(" ", "").equals(newText.replace(" ", "").toLowerCase()))
                    mAdapter.getFilter().filter(newText);

                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mAdapter != null && !mAdapter.getSearchString().replace(" ", "").equals(newText.replace(" ", "").toLowerCase()))
                    mAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    @Override
    public void closeSearch() {
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
        }
    }

    /**
     * The home button is hidden while the search field is expanded, which gives the field more
     * room, and shown again when it closes.
     */
    public void showToolbarHome(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(visible);
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    private void initSlider() {
        slidingLayout = findViewById(R.id.sliding_layout);
        // With touch disabled the panel never follows a drag; every state change in this class
        // comes from code.
        slidingLayout.setTouchEnabled(false);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // Keeps the last slide offset, where 0 is collapsed and 1 is expanded. The state
            // change handler uses it to tell which way the panel was moving.
            private float previousOffset = 0;

            @Override
            public void onPanelSlide(View view, float v) {
                previousOffset = v;
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // With the filter area showing, the anchored state is not kept. The panel snaps to
                // expanded if it last reached offset 1, and otherwise collapses.
                if (findViewById(R.id.filterArea).getVisibility() == View.VISIBLE) {
                    if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        if (previousOffset == 1)
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        else
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        findViewById(R.id.filterArea).setVisibility(View.GONE);
                        findViewById(R.id.statsArea).setVisibility(View.GONE);
                    }

                } else if (findViewById(R.id.statsArea).getVisibility() == View.VISIBLE) {
                    // For the detail sheet the anchored state is kept unless the panel came down
                    // from offset 0, in which case it collapses.
                    if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        if (previousOffset == 0)
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        findViewById(R.id.filterArea).setVisibility(View.GONE);
                        findViewById(R.id.statsArea).setVisibility(View.GONE);
                        // Collapsing the detail sheet drops any pending WhoIs lookup, and an
                        // enlarged map is shrunk so the next sheet opens at normal size.
                        Cloud.cancelWhoIs(ActivityLogs.this);

                        if (mapExpanded) resizeMap.performClick();
                    }
                }
            }
        });

        dateFilter = findViewById(R.id.dateFilter);
        viewsFilter = findViewById(R.id.viewFilterTop);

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
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        findViewById(R.id.closeStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });


        // One Calendar shared by every dialog, so each new picker opens on the date picked last
        // time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        findViewById(R.id.addDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard against stacking a second dialog while one is showing.
                if (datePickerDialog == null || !datePickerDialog.isShowing()) {
                    datePickerDialog = new DatePickerDialog(ActivityLogs.this, R.style.AppTheme_Settings_TimePickerDialog, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            findViewById(R.id.addDate).setVisibility(View.GONE);

                            dateFilter.addView(mAdapter.getFilterItem(LogFilter.Date.setTime(calendar.getTimeInMillis())));
                            mAdapter.runFilter(LogFilter.Date.setTime(Utility.DateUtility.clean(calendar.getTimeInMillis()).getTime()));
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    // Dates before the install date or after today cannot be picked.
                    datePickerDialog.getDatePicker().setMinDate(Utility.DateUtility.installDate(ActivityLogs.this));
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    datePickerDialog.show();
                }
            }
        });

        infoTitle = findViewById(R.id.title);
        totalConnections = findViewById(R.id.totalConnections);
        todayConnections = findViewById(R.id.todayConnections);

        otherIPsArea = findViewById(R.id.otherIPsArea);
        otherIPsTitle = findViewById(R.id.otherIPsTitle);
        otherIPsContent = findViewById(R.id.otherIPs);

        locationArea = findViewById(R.id.locationArea);
        locationTitle = findViewById(R.id.locationTitle);
        locationFlag = findViewById(R.id.locationFlag);
        locationAddress = findViewById(R.id.locationAddress);
        locationOrg = findViewById(R.id.locationOrg);
        locationISP = findViewById(R.id.locationISP);
        locationOrganization = findViewById(R.id.locationOrganization);

        otherConnections = findViewById(R.id.otherConnections);
        otherAppsTitle = findViewById(R.id.otherAppsTitle);
        resizeMap = findViewById(R.id.resize);
        scrollView = findViewById(R.id.statsAreaScroll);

        openStreetMapArea = findViewById(R.id.openStreetMapArea);
        otherConnections.setItemAnimator(null);
        otherConnections.setLayoutManager(new LinearLayoutManager(this));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        otherApps = findViewById(R.id.otherApps);
        otherApps.setItemAnimator(null);
        // Number of icon columns: the screen width minus 30dp, divided by 45dp per icon and
        // rounded down. For example, at 1 px per dp on a 390px screen, (390 − 30) / 45 = 8
        // columns.
        otherApps.setLayoutManager(new GridLayoutManager(this, (displayMetrics.widthPixels - Utility.dpToInt(this, 30)) / Utility.dpToInt(this, 45)));

        // osmdroid sends this user agent with its tile requests.
        Configuration.getInstance().setUserAgentValue("Application: com.example.dnschanger; version: 1.2.6; contact: support@vendor.example");
        openStreetMap = findViewById(R.id.openStreetMap);
        // Built-in zoom buttons are hidden; pinch zoom is enabled instead.
        openStreetMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        openStreetMap.setMultiTouchControls(true);
        openStreetMap.setTileSource(TileSourceFactory.MAPNIK);
        resizeMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first click measures the small height, so that click must come while
                // the map is at its normal size.
                if (resizeMapMin == -1) resizeMapMin = openStreetMap.getMeasuredHeight();
                if (resizeMapMax == -1) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The enlarged height fills the screen below the stats header, less twice the
                    // bottom padding of the maps block. For example, a 2000px screen with a 200px
                    // header and 20px padding gives 2000 − 200 − 40 = 1760.
                    resizeMapMax = (size.y - findViewById(R.id.statsHeader).getMeasuredHeight()) - findViewById(R.id.wholeMaps).getPaddingBottom() * 2;
                }

                // Compared with the stored small height to decide which way to animate. The icon,
                // scroll lock and mapExpanded flag are flipped before the animation starts.
                final boolean startMin = openStreetMap.getMeasuredHeight() == resizeMapMin;
                resizeMap.setImageResource(!startMin ? R.drawable.vector_map_increase : R.drawable.vector_map_decrease);

                // Scrolling is locked while the map is enlarged, so map gestures are not taken by
                // the scroll view.
                scrollView.setScrollingEnabled(!startMin);
                mapExpanded = startMin;

                ValueAnimator anim = ValueAnimator.ofInt(startMin ? resizeMapMin : resizeMapMax, startMin ? resizeMapMax : resizeMapMin);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = openStreetMap.getLayoutParams();
                        layoutParams.height = val;
                        openStreetMap.setLayoutParams(layoutParams);

                        // Scrolling to the bottom on every frame keeps the resized map in view
                        // while it grows or shrinks.
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                anim.setDuration(500);
                anim.start();
            }
        });
    }

    @Override
    public void updateFilterItems() {
        // With no date filter active, the picked-date chip is dropped and the add-date button
        // shown again. The child at index 1 is removed, and the exception when there is no such
        // child is ignored.
        if (mAdapter != null && !mAdapter.logFilters.contains(LogFilter.Date)) {
            try {
                dateFilter.removeViewAt(1);
            } catch (Throwable ignore) {
            }
            findViewById(R.id.addDate).setVisibility(View.VISIBLE);
        }

        viewsFilter.removeAllViews();

        // Chips are drawn here only when the list is empty, because otherwise row 0 of the list
        // draws them in its own viewFilterTop. They are sorted by pos, so the app chip comes
        // before the date chip.
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            Collections.sort(mAdapter.logFilters, new Comparator<LogFilter>() {
                @Override
                public int compare(final LogFilter filter1, final LogFilter filter2) {
                    return Integer.compare(filter1.pos, filter2.pos);
                }
            });
            for (LogFilter logFilter : mAdapter.logFilters) {
                viewsFilter.addView(mAdapter.getFilterItem(logFilter));
            }
            findViewById(R.id.empty).setVisibility(View.VISIBLE);

        } else
            findViewById(R.id.empty).setVisibility(View.GONE);
    }

    private void openFilter() {
        // A null drag view with touch disabled leaves the filter panel moving only by code.
        slidingLayout.setTouchEnabled(false);
        slidingLayout.setDragView(null);

        findViewById(R.id.statsArea).setVisibility(View.GONE);
        findViewById(R.id.filterArea).setVisibility(View.VISIBLE);

        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void openInfo(@NonNull AppConnection appConnection, String appName) {
        // Hides the keyboard so the search field's keyboard does not cover the sheet.
        hideKeyboard();

        infoTitle.setText(appConnection.appLog.getDestination());

        // Map, location block and organisation row are hidden while the lookup runs, so values
        // from the previous sheet do not show.
        openStreetMapArea.setVisibility(View.INVISIBLE);

        locationArea.setVisibility(View.INVISIBLE);

        locationOrg.setVisibility(View.GONE);
        locationTitle.setText(getString(R.string.location_details));

        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.error).setVisibility(View.GONE);

        // The callback fills the location block. A JSON with a "local" key shows the local address
        // text without a map; otherwise country, region, city, org, isp, country code and
        // coordinates are read.
        Cloud.getWhoIs(this, appConnection.appLog, appConnection.getIP(), true, true, new Listener.WhoIsListener() {
            @Override
            public void onFinished(JSONObject jsonObject, boolean success) {
                findViewById(R.id.progress).setVisibility(View.GONE);

                if (success)
                    try {
                        if (jsonObject.has("local")) {
                            locationAddress.setText(R.string.local_ip_desc);
                            locationFlag.setImageResource(R.drawable.vector_home);
                            openStreetMapArea.setVisibility(View.GONE);

                        } else {
                            String country = jsonObject.getString("country");
                            String district = jsonObject.getString("region");
                            String city = jsonObject.getString("city");

                            // An empty region drops it from the address; for example city "Lyon",
                            // region "" and country "France" give "Lyon, France".
                            locationAddress.setText(district.isEmpty() ? String.format("%s, %s", city, country) : String.format("%s, %s, %s", city, district, country));
                            locationTitle.setText(String.format(getString(R.string.location_details_for), jsonObject.getString("query")));

                            locationOrganization.setText(jsonObject.getString("org"));
                            // The organisation row is shown only when the org string is non-empty.
                            findViewById(R.id.orgaArea).setVisibility(jsonObject.getString("org").isEmpty() ? View.GONE : View.VISIBLE);

                            locationISP.setText(jsonObject.getString("isp"));
                            locationFlag.setImageResource(Language.getFlag(jsonObject.getString("countryCode")));

                            setMap(jsonObject.getDouble("lat"), jsonObject.getDouble("lon"));
                            locationOrg.setVisibility(View.VISIBLE);
                        }

                        locationArea.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        findViewById(R.id.error).setVisibility(View.VISIBLE);
                    }
                else
                    findViewById(R.id.error).setVisibility(View.VISIBLE);
            }

            private void setMap(double latitude, double longitude) {
                IMapController mapController = openStreetMap.getController();
                // Zoom level 5 with the marker at the centre.
                mapController.setZoom(5.0);
                GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                mapController.setCenter(geoPoint);

                Marker marker = new Marker(openStreetMap);
                marker.setPosition(geoPoint);
                // Anchor (0.5, 1.0) puts the bottom middle of the icon on the point, so the
                // marker's tip marks the location.
                marker.setAnchor(0.5f, 1.0f);
                marker.setIcon(ContextCompat.getDrawable(ActivityLogs.this, R.drawable.vector_marker));
                // A null info window means tapping the marker opens no popup.
                marker.setInfoWindow(null);

                // Overlays are cleared first, so the map holds only the current destination's
                // marker.
                openStreetMap.getOverlays().clear();
                openStreetMap.getOverlays().add(marker);

                openStreetMapArea.setVisibility(View.VISIBLE);
            }
        });

        // OtherConnectionsAdapter sorts the list it is given in place, so this connection's list
        // ends up newest first.
        otherConnections.setAdapter(new OtherConnectionsAdapter(this, appConnection.appLogConnections));

        if (appConnection.appLog.isDomain) {
            // For a domain, the stored string set keyed by the destination is copied into a list
            // and sorted for display.
            final List<String> otherIPList = new ArrayList<>(tinyDB.getHashSetString(appConnection.appLog.destination));
            Collections.sort(otherIPList);
            otherIPsTitle.setText(String.format(getString(R.string.other_ips), otherIPList.size()));
            otherIPsContent.setText(TextUtils.join(", ", otherIPList));
            otherIPsContent.setMaxLines(4);
            otherIPsContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the text switches between four lines and no limit.
                    if (otherIPsContent.getMaxLines() == 4)
                        otherIPsContent.setMaxLines(Integer.MAX_VALUE);
                    else
                        otherIPsContent.setMaxLines(4);
                }
            });

            otherIPsArea.setVisibility(otherIPList.isEmpty() ? View.GONE : View.VISIBLE);
            findViewById(R.id.otherIPsArea).setVisibility(otherIPList.isEmpty() ? View.GONE : View.VISIBLE);
        } else
            findViewById(R.id.otherIPsArea).setVisibility(View.GONE);

        // A lower bound of 0 counts all recorded connections to the destination. The second count
        // starts from the value Utility.DateUtility.clean returns for the current time.
        totalConnections.setText(String.valueOf(getApp().database().getAppLogDao().getConnectionCount(appConnection.appLog.getDestination(), 0, true)));
        todayConnections.setText(String.valueOf(getApp().database().getAppLogDao().getConnectionCount(appConnection.appLog.getDestination(), Utility.DateUtility.clean(System.currentTimeMillis()).getTime(), true)));

        // A set, so each uid is counted once, however many logs it has.
        Set<Integer> uniqueApps = new HashSet<>(getApp().database().getAppLogDao().getApps(appConnection.appLog.getDestination()));
        // The other-apps block appears only when more than one app reached this destination.
        if (uniqueApps.size() > 1) {
            List<Rule> otherApps = new ArrayList<>();

            for (int app : uniqueApps) {
                try {
                    // Uids whose rule lookup throws are skipped, so the shown count can be below
                    // the number of uids.
                    otherApps.add(getApp().database().getRules().get(app));
                } catch (Exception ignored) {
                }
            }

            this.otherApps.setAdapter(new OtherAppsAdapter(this, otherApps));
            otherAppsTitle.setText(String.format(getString(R.string.other_apps), otherApps.size()));

            findViewById(R.id.otherAppsArea).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.otherAppsArea).setVisibility(View.GONE);

        slidingLayout.setTouchEnabled(false);
        // The detail sheet's scroll view becomes the drag view, while touch stays disabled.
        slidingLayout.setDragView(findViewById(R.id.statsAreaScroll));

        findViewById(R.id.filterArea).setVisibility(View.GONE);
        findViewById(R.id.statsArea).setVisibility(View.VISIBLE);

        // Opens the sheet at the anchored height; the panel listener keeps it there.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void openPremium() {

    }

    @Override
    public void startActionMode() {
        mSearchView.clearFocus();
        // The callback lives in the adapter; opening the action mode makes CallMode set the
        // adapter's mActionMode.
        startActionMode(mAdapter.mActionModeCallback);
    }

    @Override
    public void showLoading(boolean visible) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(visible);
    }

    /**
     * Keeps two lists. appLogs holds every row loaded from the database in pages of 349, and
     * filteredAppLogs holds the rows that match the search and are shown. Paging offsets always
     * count appLogs, and positions always index filteredAppLogs.
     */
    public static class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionsAdapter.ConnectionsRowViewHolder> implements Filterable {

        /**
         * Page size for each database read. A page is full only when it returns this many rows,
         * which is what canStillLoad checks.
         */
        public static final int amount = 349;
        /**
         * Most ids passed to one delete call; bigger selections are split by chunkArray.
         */
        private static final int chunk_size = 500;
        private final Context context;
        private final LayoutInflater mInflater;
        private final PackageManager packageManager;
        private final boolean hasSubscription;
        /**
         * evenFormat gives each row's weekday, date and time, in 24-hour or 12-hour form to match
         * the device setting. dateFormat has day resolution; comparing its strings is how rows are
         * grouped by day.
         */
        private final SimpleDateFormat evenFormat, dateFormat;
        private final AppLogListener listener;
        private final BackgroundThreadExecutor executor;
        private final int dp50, dp15, dp10, dp06, dp05;
        private LinearLayoutManager layoutManager;
        private RecyclerView recyclerView;
        private String searchString = "";
        private ActionMode mActionMode;
        private UiRelatedTask<List<AppConnection>> loadRunFiler;
        private List<AppConnection> appLogs, filteredAppLogs;
        private final List<LogFilter> logFilters = new ArrayList<>();

        private View loadMoreView;
        /**
         * Reads the next page at offset getRealItemCount(), so the offset counts the unfiltered
         * rows.
         */
        private final UiRelatedTask<List<AppConnection>> loadMoreAppLogs = new UiRelatedTask<List<AppConnection>>() {
            @Override
            public List<AppConnection> doWork() {
                return loadLogs(getRealItemCount(), amount);
            }

            @Override
            public void thenDoUiRelatedWork(List<AppConnection> loadedAppLogs) {
                if (!loadedAppLogs.isEmpty()) {
                    // The page goes into a new list, so a search running on the filter's thread
                    // never sees the list it iterates change.
                    List<AppConnection> logs = new ArrayList<>(appLogs);
                    logs.addAll(loadedAppLogs);
                    appLogs = logs;
                    // With a search active the whole query is run again, so the new page is
                    // filtered before it is shown. Otherwise the rows are appended and only the
                    // new range is announced.
                    if (isSearchActive()) {
                        getFilter().filter(searchString);
                    } else {
                        int itemCount = getItemCount();
                        filteredAppLogs.addAll(loadedAppLogs);
                        // The old last row is redrawn because its footer held the load-more
                        // button.
                        notifyItemChanged(itemCount - 1);
                        notifyItemRangeInserted(itemCount, loadedAppLogs.size());
                    }
                } else
                    notifyItemChanged(getItemCount() - 1);

                // Cleared only after the UI update, so the load-more click ignores taps while a
                // page is in flight.
                loadMore = false;
            }
        };

        /**
         * Upper time bound for unfiltered queries, fixed at construction. Rows logged later stay
         * out of the paging until resetQueryTime, so new rows do not shift the offsets of later
         * pages.
         */
        private long queryTime = System.currentTimeMillis();
        /**
         * True from the load-more click until the page has been shown.
         */
        private boolean loadMore = false;
        /**
         * When set, the next publishResults redraws the whole list instead of inserting a range.
         */
        private boolean reloadAfterDelete = false;

        /**
         * Ids of the rows selected in action mode; the code checks contains before adding, so each
         * id is held once.
         */
        private final ArrayList<Long> selectedItems = new ArrayList<>();
        private final ActionMode.Callback mActionModeCallback = new CallMode();

        public ConnectionsAdapter(@NonNull Context context, AppLogListener listener) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
            this.hasSubscription = BaseStart.hasSubscription(context);
            this.evenFormat = new SimpleDateFormat("EEE, d MMM " + (DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a"), Language.getLocale(context));
            this.dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Language.getLocale(context));
            this.listener = listener;
            this.executor = Needle.onBackgroundThread().serially();

            this.dp50 = Utility.dpToInt(context, 50);
            this.dp15 = Utility.dpToInt(context, 15);
            this.dp10 = Utility.dpToInt(context, 10);
            this.dp06 = Utility.dpToInt(context, 6);
            this.dp05 = Utility.dpToInt(context, 5);

            // Runs the database query in the constructor, so the adapter must be built off the UI
            // thread, as LoadData does.
            appLogs = loadLogs(0, amount);
            filteredAppLogs = new ArrayList<>(appLogs);
        }

        /**
         * With a date filter the range runs from the filter time to the value clean() returns for
         * one day later; otherwise it runs from 0 to queryTime. A uid of -1 is passed when no app
         * filter is active.
         */
        public List<AppConnection> loadLogs(int offset, int limit) {
            int sortTimeIndex = logFilters.indexOf(LogFilter.Date);
            final long lower = sortTimeIndex >= 0 ? logFilters.get(sortTimeIndex).time : 0;
            final long higher = (sortTimeIndex >= 0 ? Utility.DateUtility.clean(Utility.DateUtility.addToDate(logFilters.get(sortTimeIndex).time, 1)).getTime() : queryTime);

            int uidPos = logFilters.indexOf(LogFilter.Application);

            if (uidPos >= 0)
                return getDatabase().getAppConnections(logFilters.get(uidPos).uid, offset, lower, higher, limit);
            else
                return getDatabase().getAppConnections(-1, offset, lower, higher, limit);
        }

        @NonNull
        @Override
        public ConnectionsAdapter.ConnectionsRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ConnectionsAdapter.ConnectionsRowViewHolder(mInflater.inflate(R.layout.adapter_connections_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ConnectionsAdapter.ConnectionsRowViewHolder holder, final int position) {
            final AppConnection appConnection = getAppConnection(position);

            holder.dateTop.setText(dateFormat.format(new Date(appConnection.getLastTime())));

            // The next row continues this card when it has the same uid and falls on the same day.
            // That choice picks the middle or bottom background and the bottom spacing.
            boolean nextSameUID = isNextSameUID(appConnection.appLog.uid, position) && isNextSameDay(dateFormat.format(new Date(appConnection.appLog.time)), position);
            boolean previousSameDay = isPreviousSameDay(dateFormat.format(new Date(appConnection.getLastTime())), position);

            holder.viewDateTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.viewFilterTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Filter chips are rebuilt on each bind, because a recycled holder may carry chips
            // from an earlier bind.
            holder.viewFilterTop.removeAllViews();

            if (position == 0 && holder.viewFilterTop.getChildCount() == 0) {
                int uidPos = logFilters.indexOf(LogFilter.Application);
                if (uidPos >= 0)
                    holder.viewFilterTop.addView(getFilterItem(logFilters.get(uidPos)));

                int datePos = logFilters.indexOf(LogFilter.Date);
                if (datePos >= 0)
                    holder.viewFilterTop.addView(getFilterItem(logFilters.get(datePos)));
            }

            // The app header shows only when this row starts a new group, meaning the previous row
            // has another uid or falls on another day.
            boolean previousSameUID = isPreviousSameUID(appConnection.appLog.uid, position) && previousSameDay;
            holder.header.setVisibility(previousSameUID ? View.GONE : View.VISIBLE);

            // Header
            try {
                // Name and icon come from the app's rule. If the rule or its package is missing, a
                // fallback icon and a name from PackageUtils are used, with the unknown-uid text
                // as its default.
                Rule app = getDatabase().getRules().get(appConnection.appLog.uid);
                holder.appName.setText(app.getName());
                holder.appIcon.setImageDrawable(packageManager.getApplicationIcon(app.getPackage()));
            } catch (Throwable e) {
                holder.appIcon.setImageResource(R.drawable.ic_android);
                holder.appName.setText(Utility.PackageUtils.getApplicationName(context, appConnection.appLog.uid, String.format(context.getString(R.string.unknown_uid), String.valueOf(appConnection.appLog.uid))));
            }

            holder.topDateFilter.setVisibility(mActionMode == null ? View.INVISIBLE : View.VISIBLE);
            holder.topDateFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionMode != null) {
                        try {
                            // The tapped row's state decides the action. If it is selected, every
                            // row from here to the end of the day is deselected; otherwise the
                            // missing ones are added. Rows past the end throw inside isSameDay and
                            // stop the loop.
                            boolean select = selectedItems.contains(appConnection.appLog.id);
                            String compareDate = dateFormat.format(new Date(appConnection.getLastTime()));

                            for (int i = position; i < getItemCount(); i++) {
                                if (!isSameDay(compareDate, i)) break;

                                AppConnection app = getAppConnection(i);
                                if (select)
                                    selectedItems.remove(app.appLog.id);
                                else if (!selectedItems.contains(app.appLog.id)) selectedItems.add(app.appLog.id);
                            }
                            notifyDataSetChanged();
                            updateActionTitle();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            });

            // Outside action mode the icon filters by this app, and it is hidden once an app
            // filter is set. In action mode it becomes select-all for this app's run of rows on
            // this day.
            holder.appFilter.setVisibility(logFilters.contains(LogFilter.Application) && mActionMode == null ? View.INVISIBLE : View.VISIBLE);
            holder.appFilter.setImageResource(mActionMode == null ? R.drawable.vector_arrow_back : R.drawable.vector_select_all);
            holder.appFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionMode == null) {
                        if (listener != null) listener.allowBackPress();
                        runFilter(LogFilter.Application.setUid(appConnection.appLog.uid));

                    } else if (nextSameUID) {
                        try {
                            boolean select = selectedItems.contains(appConnection.appLog.id);
                            String compareDate = dateFormat.format(new Date(appConnection.getLastTime()));

                            for (int i = position; i < getItemCount(); i++) {
                                if (!isSameUID(appConnection.appLog.uid, i) || !isSameDay(compareDate, i)) break;

                                AppConnection app = getAppConnection(i);
                                if (select)
                                    selectedItems.remove(app.appLog.id);
                                else if (!selectedItems.contains(app.appLog.id)) selectedItems.add(app.appLog.id);
                            }
                            notifyDataSetChanged();
                            updateActionTitle();
                        } catch (Throwable ignore) {
                        }

                    } else
                        holder.bodyBackgroundClickable.performClick();
                }
            });

            // Body
            String newText = appConnection.appLog.getDestination();
            Spannable spannable = new SpannableString(newText);
            if (!searchString.isEmpty()) {
                // Only the first match is highlighted. searchString is stored lowercased, so the
                // match ignores case; for example, "goo" in "Google.com" colours characters 0 to
                // 3.
                if (newText.toLowerCase().contains(searchString)) {
                    int begin = newText.toLowerCase().indexOf(searchString);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), begin, begin + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.connectionTitle.setText(spannable);
            // Rows whose log is not enabled are drawn in red.
            holder.connectionTitle.setTextColor(ContextCompat.getColor(context, appConnection.appLog.enabled ? R.color.background : R.color.accentRed));

            holder.connectionSubtitle.setVisibility(View.GONE);

            // When the row is expanded and the destination was reached more than once, the time
            // shows a range from the last connection to the first.
            holder.connectionTime.setText(appConnection.connectedShown && appConnection.getConnectedCount() > 1 ?
                    evenFormat.format(new Date(appConnection.getLastTime())) + " -\n" + evenFormat.format(new Date(appConnection.getFirstTime())) :
                    evenFormat.format(new Date(appConnection.getLastTime())));
            holder.connectionCount.setText(String.format("%sx", appConnection.getConnectedCount()));
            holder.connectionCount.setVisibility(appConnection.getConnectedCount() > 1 ? View.VISIBLE : View.GONE);

            holder.viewConnectionsButtons.setVisibility(mActionMode != null ? View.GONE : View.VISIBLE);
            holder.checkboxDelete.setVisibility(mActionMode == null ? View.GONE : View.VISIBLE);
            holder.checkboxDelete.setChecked(selectedItems.contains(appConnection.appLog.id));
            holder.checkboxDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionMode != null)
                        holder.bodyBackgroundClickable.performClick();
                }
            });

            holder.bodyBackground.setBackgroundResource(nextSameUID ? R.drawable.item_middle : R.drawable.item_bottom);
            holder.bodyBackgroundClickable.setPadding(dp15, 0, 0, nextSameUID ? 0 : dp06);
            // A selected row uses the selected version of its middle or bottom shape. An
            // unselected row uses the theme's ripple.
            holder.bodyBackgroundClickable.setBackgroundResource(selectedItems.contains(appConnection.appLog.id) ? (nextSameUID ? R.drawable.item_middle_selected : R.drawable.item_bottom_selected) : getRipple());

            holder.bodyBackgroundClickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In action mode a tap toggles selection. Outside it, a tap toggles the time
                    // range, but only when there is more than one connection.
                    if (mActionMode != null) {
                        if (selectedItems.contains(appConnection.appLog.id))
                            selectedItems.remove(appConnection.appLog.id);
                        else
                            selectedItems.add(appConnection.appLog.id);

                        notifyItemChanged(position);
                        updateActionTitle();

                    } else if (appConnection.getConnectedCount() > 1) {
                        appConnection.connectedShown = !appConnection.connectedShown;
                        notifyItemChanged(position);
                    }
                }
            });

            holder.bodyBackgroundClickable.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mActionMode == null) {
                        // The long-pressed row is selected before the action mode starts, so the
                        // title counts it at once.
                        selectedItems.add(appConnection.appLog.id);
                        if (listener != null) listener.startActionMode();
                        notifyDataSetChanged();

                    } else
                        holder.bodyBackgroundClickable.performClick();
                    return true;
                }
            });

            // Stats and copy are dimmed and do nothing without a subscription.
            holder.connectionStats.setAlpha(hasSubscription ? 1 : 0.3f);
            holder.connectionStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasSubscription && listener != null)
                        listener.openInfo(appConnection, holder.appName.getText().toString());
                }
            });

            holder.connectionCopy.setAlpha(hasSubscription ? 1 : 0.3f);
            holder.connectionCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasSubscription) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("label", holder.connectionTitle.getText().toString()));
                    }
                }
            });

            // Records the name and address as shown, after the fallbacks and the highlight, for
            // the end-of-list copy.
            Logs temp_log = new Logs();
            temp_log.setName(holder.appName.getText().toString());
            temp_log.setAddress(holder.connectionTitle.getText().toString());
            my_logs.add(temp_log);

            // Margin
            Utility.setMargin(holder.headerBackground, 0, position != 0 && previousSameDay ? dp06 : dp10, dp15, 0);
            // The bottom margin closes a card only on its last row. The last row in the list also
            // gets a 50dp margin under the item.
            Utility.setMargin(holder.bodyBackground, 0, 0, dp15, nextSameUID ? 0 : dp05);
            Utility.setMargin(holder.itemView, 0, 0, 0, position == getItemCount() - 1 ? dp50 : 0);

            // Footer
            holder.viewDateBottom.setVisibility(View.GONE);
            // Footer parts are reset first, because the holder may be recycled from a row that
            // showed them.
            holder.viewAreaBottom.setVisibility(View.GONE);

            holder.bottomDateFilter.setVisibility(View.INVISIBLE);
            holder.bottomDateFilter.setOnClickListener(null);

            holder.lineBottom.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

            // Clearing views2 also removes the load-more view from its old parent before it is
            // added again.
            holder.views2.removeAllViews();

            // A row followed by the same day needs no footer.
            if (isNextSameDay(dateFormat.format(new Date(appConnection.getLastTime())), position)) return;

            if (position == getItemCount() - 1) {
                if (holder.views2.getChildCount() == 0) {
                    // On the last row: if the last page was full, a load-more button is shown;
                    // otherwise an end-of-recordings label is shown.
                    if (canStillLoad()) {
                        holder.viewAreaBottom.setVisibility(View.VISIBLE);

                        loadMoreView = mInflater.inflate(R.layout.adapter_connections_load, null);
                        loadMoreView.findViewById(R.id.loadMore).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Ignores taps while a page is loading; loadMoreAppLogs clears the
                                // flag after updating the list.
                                if (loadMore) return;
                                loadMoreView.findViewById(R.id.loadMore).setVisibility(View.INVISIBLE);
                                loadMoreView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                                loadMore = true;

                                executor.execute(loadMoreAppLogs);
                            }
                        });

                        holder.views2.addView(loadMoreView);
                    } else {
                        holder.dateBottom.setText(context.getString(R.string.end_of_recordings));
                        holder.viewDateBottom.setVisibility(View.VISIBLE);
                        holder.dateBottom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utility.ToastUtility.show(context, "child "+my_logs.size());
                                String list_myLogs = "";
                                for (int i = 0; i < my_logs.size(); i++) {
                                    // Collects the addresses recorded for the app named in this
                                    // row and copies them, one per line. The list is prefixed with
                                    // a newline so the check matches whole lines only. For
                                    // example, "a.com" is not found in "\nb.a.com\n".
                                    if (my_logs.get(i).getName().equals(holder.appName.getText().toString())) {
                                        String content_log = my_logs.get(i).getAddress();
                                        if (!("\n" + list_myLogs).contains("\n" + content_log + "\n")) {
                                            list_myLogs += content_log + "\n";
                                        }
                                    }
                                }
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("label", list_myLogs));
                            }
                        });
                    }
                }

            } else
                try {
                    // Between days the footer shows the next row's date as a separator. Its select
                    // icon acts on the next day's rows, starting at position + 1.
                    holder.dateBottom.setText(dateFormat.format(new Date(getAppConnection(position + 1).getLastTime())));
                    holder.viewDateBottom.setVisibility(View.VISIBLE);

                    holder.bottomDateFilter.setVisibility(mActionMode == null ? View.INVISIBLE : View.VISIBLE);
                    holder.bottomDateFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mActionMode != null) {
                                try {
                                    String compareDate = dateFormat.format(new Date(getAppConnection(position + 1).getLastTime()));
                                    boolean select = selectedItems.contains(getAppConnection(position + 1).appLog.id);

                                    for (int i = position + 1; i < getItemCount(); i++) {
                                        if (!isSameDay(compareDate, i)) break;

                                        AppConnection app = getAppConnection(i);
                                        if (select)
                                            selectedItems.remove(app.appLog.id);
                                        else if (!selectedItems.contains(app.appLog.id)) selectedItems.add(app.appLog.id);
                                    }
                                    notifyDataSetChanged();
                                    updateActionTitle();
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    });
                } catch (Throwable ignore) {
                }
        }

        private boolean isPreviousSameDay(String date, int position) {
            return isSameDay(date, position - 1);
        }

        private boolean isNextSameDay(String date, int position) {
            return isSameDay(date, position + 1);
        }

        /**
         * Compares formatted day strings, so two times match when they fall on the same calendar
         * day in the locale's calendar. A position out of range throws and yields false, which
         * makes the first and last rows count as boundaries.
         */
        public boolean isSameDay(String date, final int position) {
            try {
                return date.equals(dateFormat.format(new Date(getAppConnection(position).getLastTime())));
            } catch (Throwable e) {
                return false;
            }
        }

        private boolean isPreviousSameUID(int uid, int position) {
            return isSameUID(uid, position - 1);
        }

        private boolean isNextSameUID(int uid, final int position) {
            return isSameUID(uid, position + 1);
        }

        /**
         * An out-of-range position yields false, the same as in isSameDay.
         */
        public boolean isSameUID(int uid, final int position) {
            try {
                return uid == getAppConnection(position).appLog.uid;
            } catch (Throwable ignore) {
            }
            return false;
        }

        /**
         * Resolves the theme's selectableItemBackground to a drawable resource id for the row
         * background.
         */
        private int getRipple() {
            TypedValue mTypedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            return mTypedValue.resourceId;
        }

        @Override
        public int getItemCount() {
            return filteredAppLogs.size();
        }

        /**
         * Count of loaded rows before the search is applied; paging and canStillLoad both use it.
         */
        public int getRealItemCount() {
            return appLogs.size();
        }

        public AppConnection getAppConnection(int position) {
            return filteredAppLogs.get(position);
        }

        public Database getDatabase() {
            return MyApp.getInstance().database();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is made on each call. performFiltering runs on the Filter's worker
            // thread, and publishResults runs on the UI thread.
            return new Filter() {

                private boolean changed = false;

                @Override
                protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                    // Records whether the query differs from the stored one; publishResults takes
                    // a different path for an unchanged query, as after a new page.
                    changed = !searchString.equals(charSequence.toString().trim().toLowerCase());
                    searchString = charSequence.toString().trim().toLowerCase();

                    List<AppConnection> filteredAppLogs;
                    // With an empty query the result is a copy of appLogs, so a later page is
                    // not added to the shown list twice.
                    if (searchString.isEmpty())
                        filteredAppLogs = new ArrayList<>(appLogs);
                    else {
                        filteredAppLogs = new ArrayList<>();
                        // Case-insensitive substring match on the destination; for example, "goo"
                        // keeps "mail.google.com".
                        for (AppConnection appConnection : appLogs)
                            if (appConnection.appLog.destination.toLowerCase().contains(searchString))
                                filteredAppLogs.add(appConnection);
                    }

                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    filterResults.values = filteredAppLogs;
                    return filterResults;
                }

                @SuppressLint("NotifyDataSetChanged")
                @Override
                protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                    // This is set by the delete dialog or a reload under a search, and cleared
                    // here. After either, positions no longer line up, so the whole list is
                    // redrawn.
                    if (reloadAfterDelete) {
                        reloadAfterDelete = false;
                        filteredAppLogs = (List<AppConnection>) filterResults.values;
                        notifyDataSetChanged(); // Reload All

                    } else if (!changed) {
                        final int itemCount = getItemCount();
                        filteredAppLogs = (List<AppConnection>) filterResults.values;
                        // An unchanged query whose result did not grow means the new page had no
                        // matches. If more pages can load, the load-more button is clicked again,
                        // and this repeats until matches arrive or the data ends.
                        if (itemCount == getItemCount()) {
                            if (canStillLoad()) {
                                if (loadMoreView != null)
                                    loadMoreView.findViewById(R.id.loadMore).performClick();
                            } else
                                notifyItemChanged(getItemCount() - 1);
                        } else {
                            // When the result grew, the old last row is redrawn to drop its footer
                            // and only the new rows are inserted.
                            notifyItemChanged(itemCount - 1);
                            notifyItemRangeInserted(itemCount, getItemCount() - itemCount);
                        }

                    } else {
                        filteredAppLogs = (List<AppConnection>) filterResults.values;
                        notifyDataSetChanged();
                        if (changed) scrollToTop();
                    }
                }
            };
        }

        public void runFilter(LogFilter uid) {
            runFilter(uid, amount);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void runFilter(LogFilter logFilter, final int count) {
            // LogFilter values are enum constants, so contains finds the same constant, and a
            // second filter of one kind only updates its value. The uid or time was already set on
            // the constant by the caller.
            if (logFilter != null && !logFilters.contains(logFilter))
                logFilters.add(logFilter);

            if (listener != null) listener.showLoading(true);

            loadRunFiler = new UiRelatedTask<List<AppConnection>>() {
                @Override
                public List<AppConnection> doWork() {
                    // Reloads from offset 0 with the new filters, taking count rows.
                    return loadLogs(0, count);
                }

                @Override
                public void thenDoUiRelatedWork(List<AppConnection> loadedAppLogs) {
                    appLogs = loadedAppLogs;
                    // With a search the shown rows stay until its result redraws them all, as
                    // after a delete; without one the flag is cleared here.
                    reloadAfterDelete = !searchString.isEmpty();

                    // With a search active, the new rows go through the filter, whose
                    // publishResults redraws everything because of the flag set just above.
                    if (!searchString.isEmpty())
                        getFilter().filter(searchString);
                    else {
                        filteredAppLogs = new ArrayList<>(appLogs);
                        notifyDataSetChanged();
                    }

                    if (listener != null) listener.updateFilterItems();
                    // Only a new app or date filter closes the search and returns to the top; a
                    // null filter, used by refresh, delete and filter removal, does not.
                    if (logFilter == LogFilter.Application || logFilter == LogFilter.Date) {
                        if (listener != null) listener.closeSearch();
                        scrollToTop();
                    }

                    if (listener != null) listener.showLoading(false);
                    if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
                }
            };
            // Runs on the same serial executor as load-more, so a filter reload and a page load
            // never run at the same time.
            executor.execute(loadRunFiler);
        }

        public void removeFilter(LogFilter logFilter) {
            logFilters.remove(logFilter);
            // Reloads one page with the remaining filters.
            runFilter(null);
        }

        public LinearLayout getFilterItem(final LogFilter logFilter) {
            LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.fragment_item_filter, null);
            TextView tv = layout.findViewById(R.id.text);
            tv.setText(logFilter.toString());

            // Chip text defaults to the enum name. An app filter shows the rule's name when one
            // exists, and a date filter shows the formatted day.
            if (logFilter == LogFilter.Application) {
                Rule app = getDatabase().getRules().get(logFilter.uid);
                if (app != null) tv.setText(app.getName());

            } else if (logFilter == LogFilter.Date)
                tv.setText(dateFormat.format(new Date(logFilter.time)));

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a chip removes that filter and ends any action mode, since positions
                    // in the selection no longer match the reload.
                    removeFilter(logFilter);
                    if (mActionMode != null) mActionMode.finish();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 10dp top and left spacing between chips in the flex layout.
            params.setMargins(dp10, dp10, 0, 0);
            layout.setLayoutParams(params);
            return layout;
        }

        public String getSearchString() {
            return searchString;
        }

        public boolean isSearchActive() {
            return !searchString.isEmpty();
        }

        public void resetQueryTime() {
            queryTime = System.currentTimeMillis();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
            // Keeps the layout manager for scrollToTop, which therefore must not run before the
            // adapter is attached.
            this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        public boolean canStillLoad() {
            // True when the loaded count is an exact multiple of the page size, meaning the last
            // page came back full. For example, 698 gives true and 700 gives false; zero rows also
            // gives true.
            return getRealItemCount() % amount == 0;
        }

        public void scrollToTop() {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }

        public void cleanup() {
            loadMoreAppLogs.cancel();
            if (loadRunFiler != null) loadRunFiler.cancel();
        }

        public void updateActionTitle() {
            if (mActionMode != null)
                mActionMode.setTitle(String.format(context.getString(R.string.logs_selected), selectedItems.size()));
        }

        public static class ConnectionsRowViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout header, headerBackground;
            private final ImageView appIcon;
            private final TextView appName;
            private final ImageView appFilter;
            private final LinearLayout body, bodyBackground, bodyBackgroundClickable;
            private final LinearLayout viewConnections;
            private final CheckBox checkboxDelete;
            private final ImageView connectionStats;
            private final ImageView connectionCopy;
            private final TextView connectionCount, connectionTitle, connectionSubtitle, connectionTime;
            private final TextView dateTop;
            private final TextView dateBottom;
            private final LinearLayout viewConnectionsButtons;
            private final FlexboxLayout viewFilterTop;
            private final LinearLayout viewDateTop;
            private final LinearLayout viewDateBottom;
            private final LinearLayout views2;
            private final ImageView bottomDateFilter;
            private final ImageView topDateFilter;
            private final View lineBottom;
            private final LinearLayout viewAreaBottom;

            public ConnectionsRowViewHolder(View itemView) {
                super(itemView);

                this.appIcon = itemView.findViewById(R.id.appIcon);
                this.appName = itemView.findViewById(R.id.appName);
                this.appFilter = itemView.findViewById(R.id.appFilter);
                this.header = itemView.findViewById(R.id.header);
                this.headerBackground = itemView.findViewById(R.id.headerBackground);

                this.connectionCount = itemView.findViewById(R.id.connectionCount);
                this.connectionTitle = itemView.findViewById(R.id.connectionTitle);
                this.connectionSubtitle = itemView.findViewById(R.id.connectionSubtitle);
                this.connectionTime = itemView.findViewById(R.id.connectionTime);
                this.viewConnections = itemView.findViewById(R.id.viewConnections);
                this.connectionStats = itemView.findViewById(R.id.connectionStats);
                this.connectionCopy = itemView.findViewById(R.id.connectionCopy);
                this.checkboxDelete = itemView.findViewById(R.id.checkboxDelete);
                this.body = itemView.findViewById(R.id.body);
                this.bodyBackground = itemView.findViewById(R.id.bodyBackground);
                this.bodyBackgroundClickable = itemView.findViewById(R.id.bodyBackgroundClickable);

                this.viewConnectionsButtons = itemView.findViewById(R.id.viewConnectionsButtons);

                this.viewFilterTop = itemView.findViewById(R.id.viewFilterTop);
                this.dateTop = itemView.findViewById(R.id.dateTop);
                this.viewDateTop = itemView.findViewById(R.id.viewDateTop);

                this.topDateFilter = itemView.findViewById(R.id.topDateFilter);

                this.dateBottom = itemView.findViewById(R.id.dateBottom);
                this.viewDateBottom = itemView.findViewById(R.id.viewDateBottom);
                this.bottomDateFilter = itemView.findViewById(R.id.bottomDateFilter);

                this.lineBottom = itemView.findViewById(R.id.lineBottom);
                this.views2 = itemView.findViewById(R.id.views2);
                this.viewAreaBottom = itemView.findViewById(R.id.viewAreaBottom);
            }
        }

        class CallMode implements ActionMode.Callback {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
                mActionMode = mode;
                updateActionTitle();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    new CustomDialog(context)
                            .setTitle(context.getString(R.string.delete_logs))
                            .setMessage(String.format(context.getString(R.string.delete_logs_desc), selectedItems.size()))
                            .setPositiveButton(context.getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Set before deleting so the reload in onDestroyActionMode and
                                    // the next publishResults redraw the whole list.
                                    reloadAfterDelete = true;

                                    // Logs and connections are deleted by the same ids, at most
                                    // chunk_size ids per call.
                                    if (selectedItems.size() <= chunk_size) {
                                        getDatabase().getAppLogDao().deleteLog(selectedItems.toArray(new Long[0]));
                                        getDatabase().getAppLogDao().deleteConnection(selectedItems.toArray(new Long[0]));
                                    } else {
                                        Long[][] chunks = chunkArray(selectedItems.toArray(new Long[0]), chunk_size);
                                        for (Long[] chunk : chunks) {
                                            getDatabase().getAppLogDao().deleteLog(chunk);
                                            getDatabase().getAppLogDao().deleteConnection(chunk);
                                        }
                                    }

                                    // Finishing the mode leads to onDestroyActionMode, which
                                    // reloads the rows.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), null).show();
                    return true;
                }
                return false;
            }

            public Long[][] chunkArray(Long[] array, int chunkSize) {
                // Splits into ceil(length / chunkSize) parts, with only the last one shorter. For
                // example, 1201 ids with chunkSize 500 give 3 chunks of 500, 500 and 201.
                int numOfChunks = (int) Math.ceil((double) array.length / chunkSize);
                Long[][] output = new Long[numOfChunks][];
                for (int i = 0; i < numOfChunks; ++i) {
                    int start = i * chunkSize;
                    int length = Math.min(array.length - start, chunkSize);
                    Long[] temp = new Long[length];
                    System.arraycopy(array, start, temp, 0, length);
                    output[i] = temp;
                }
                return output;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                selectedItems.clear();

                // After a delete, the same number of rows as were loaded is read again from offset
                // 0. Otherwise only a redraw is needed to hide the checkboxes.
                if (reloadAfterDelete) {
                    runFilter(null, getRealItemCount());

                } else
                    notifyDataSetChanged();
            }
        }
    }

    /**
     * Lists each connection of one log with its time and socket, newest first, with line pieces
     * marking the first, middle or only entry.
     */
    public static class OtherConnectionsAdapter extends RecyclerView.Adapter<OtherConnectionsAdapter.ConnectionViewHolder> {
        private final Context context;
        private final LayoutInflater mInflater;
        private final List<AppLogConnection> appLogConnections;
        private final SimpleDateFormat evenFormat;

        public OtherConnectionsAdapter(@NonNull Context context, @NonNull List<AppLogConnection> appLogConnections) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.appLogConnections = appLogConnections;

            // Sorts the given list itself, newest time first, so the caller's list changes order
            // as well.
            Collections.sort(appLogConnections, new Comparator<AppLogConnection>() {
                @Override
                public int compare(final AppLogConnection filter1, final AppLogConnection filter2) {
                    return Long.compare(filter2.time, filter1.time);
                }
            });

            this.evenFormat = new SimpleDateFormat(DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a", Language.getLocale(context));
        }

        @Override
        public OtherConnectionsAdapter.ConnectionViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return new OtherConnectionsAdapter.ConnectionViewHolder(mInflater.inflate(R.layout.adapter_applogconnections, null));
        }

        @Override
        public void onBindViewHolder(ConnectionViewHolder holder, int position) {
            AppLogConnection appLogConnection = appLogConnections.get(position);
            holder.time.setText(evenFormat.format(new Date(appLogConnection.time)));

            String ip = appLogConnection.getSocket();
            String port = String.format(":%s", appLogConnection.port);
            SpannableString spannable = new SpannableString(ip);
            int portStart = ip.toLowerCase().indexOf(port);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), portStart, portStart + port.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.ip.setText(spannable);

            // Line pieces depend on position: a single line for a one-item list, a top piece on
            // the first row, a middle piece between first and last, and none on the last row.
            holder.lineSingle.setVisibility(getItemCount() == 1 ? View.VISIBLE : View.GONE);
            holder.lineTop.setVisibility(position == 0 && getItemCount() > 1 ? View.VISIBLE : View.GONE);
            holder.lineMiddle.setVisibility(position > 0 && position != getItemCount() - 1 && getItemCount() > 1 ? View.VISIBLE : View.GONE);
            holder.lineBottom.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return appLogConnections.size();
        }

        public static class ConnectionViewHolder extends RecyclerView.ViewHolder {

            private final TextView time, ip;
            private final RelativeLayout lineTop, lineMiddle, lineBottom, lineSingle;

            public ConnectionViewHolder(View itemView) {
                super(itemView);

                this.time = itemView.findViewById(R.id.time);
                this.ip = itemView.findViewById(R.id.ip);

                this.lineTop = itemView.findViewById(R.id.lineTop);
                this.lineMiddle = itemView.findViewById(R.id.lineMiddle);
                this.lineBottom = itemView.findViewById(R.id.lineBottom);
                this.lineSingle = itemView.findViewById(R.id.lineSingle);
            }
        }
    }

    /**
     * Shows the icon of each other app that reached the destination, in the grid built in
     * initSlider.
     */
    public static class OtherAppsAdapter extends RecyclerView.Adapter<OtherAppsAdapter.ImageViewHolder> {
        private final Context context;
        private final LayoutInflater mInflater;
        private final PackageManager packageManager;
        private final List<Rule> apps;

        public OtherAppsAdapter(@NonNull Context context, @NonNull List<Rule> apps) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
            this.apps = apps;
        }

        @Override
        public OtherAppsAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return new OtherAppsAdapter.ImageViewHolder(mInflater.inflate(R.layout.fragment_imageview, null));
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            try {
                holder.imageView.setImageDrawable(packageManager.getApplicationIcon(this.apps.get(position).getPackage()));
            } catch (Throwable e) {
                holder.imageView.setImageResource(R.drawable.ic_android);
            }

            // Tooltips need API 26; the app name becomes the icon's tooltip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Rule app = this.apps.get(position);
                    if (app != null)
                        holder.imageView.setTooltipText(app.getName());
                } catch (Throwable ignored) {
                }
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a tooltip is set, a click triggers the long-press that shows it. On
                    // older systems, or without a name, a toast shows the name instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && holder.imageView.getTooltipText() != null)
                        holder.imageView.performLongClick();
                    else
                        try {
                            Rule app = OtherAppsAdapter.this.apps.get(position);
                            if (app != null)
                                Utility.ToastUtility.show(context, app.getName());
                        } catch (Throwable ignore) {
                        }
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.apps.size();
        }

        public static class ImageViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.appIcon);
            }
        }
    }

    /**
     * Two filter kinds. Each constant holds its own mutable value (uid or time), set through the
     * chained setters and shared by every user of the enum. pos sets the order of the chips in
     * updateFilterItems.
     */
    public enum LogFilter {
        Application(0),
        Date(1);

        private int pos;
        private int uid;
        private long time;

        LogFilter(int pos) {
            this.pos = pos;
        }

        /**
         * Sets the value on the shared constant and returns it, so a call can be passed straight
         * to runFilter.
         */
        public LogFilter setUid(int uid) {
            this.uid = uid;
            return this;
        }

        public LogFilter setTime(long time) {
            this.time = time;
            return this;
        }
    }
}
