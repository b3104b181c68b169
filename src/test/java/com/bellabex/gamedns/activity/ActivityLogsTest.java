/*
 * Seeds the log tables with 350 entries for two fake apps and drives ActivityLogs through
 * grouping, paging, search, copy, the stats panel, app and date filters, refresh and deletion. The
 * helper log writes an AppLog and its AppLogConnection rows directly through the DAO, so the
 * activity reads exactly that data. Every list check polls until the row count and visibility
 * settle, and row scrolls to a position before fetching its view, because the adapter loads in the
 * background and RecyclerView binds only laid-out rows.
 */
package com.bellabex.gamedns.activity;

import static com.bellabex.gamedns.TestSupport.installApp;
import static com.bellabex.gamedns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.DatabaseChooser;
import com.bellabex.gamedns.database.applog.AppLog;
import com.bellabex.gamedns.database.applog.AppLogConnection;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Logged connections grouped by app and day, paged by 349, search, app and date filters,
 * refresh, select and delete, copy, and the info panel's counts, addresses and other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Database db;
    private ActivityLogs activity;
    private RecyclerView list;

    /**
     * With IP addresses the entry is a domain whose connected count is their number; without any,
     * it is a bare destination counted once.
     */
    private long log(int uid, String destination, long time, String... ips) {
        AppLog appLog = new AppLog();
        appLog.uid = uid;
        appLog.destination = destination;
        appLog.isDomain = ips.length > 0;
        appLog.enabled = true;
        appLog.time = time;
        appLog.connectedCount = Math.max(1, ips.length);
        long id = db.getAppLogDao().insert(appLog);
        for (int i = 0; i < ips.length; i++) {
            AppLogConnection connection = new AppLogConnection();
            connection.appLogId = id;
            connection.ip = ips[i];
            // The first connection keeps the log's time; the others are moved back by the same
            // addToDate step that gives yesterday below.
            connection.time = i == 0 ? time : Utility.DateUtility.addToDate(time, -1);
            db.getAppLogDao().insert(connection);
        }
        return id;
    }

    private ActivityLogs.ConnectionsAdapter adapter() {
        return (ActivityLogs.ConnectionsAdapter) list.getAdapter();
    }

    private void count(int rows) throws Exception {
        waitFor(() -> adapter() != null && adapter().getItemCount() == rows && list.getVisibility() == View.VISIBLE);
    }

    private View row(int position, int id) {
        // Scrolling first binds the row, since findViewHolderForAdapterPosition returns null for a
        // row not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void logsGroupPageFilterDeleteAndInfo() throws Exception {
        installApp("com.test.alpha", "Alpha", 10201, true, false, 1);
        installApp("com.test.beta", "Beta", 10202, true, false, 1);
        db = TestSupport.database();
        TestSupport.subscribe();
        // Stores the addresses known for b.test, which the stats panel later lists in sorted
        // order.
        new TinyDB(app).putHashSetString("b.test", new HashSet<>(Arrays.asList("127.0.0.3", "127.0.0.2")));
        long now = System.currentTimeMillis();
        long yesterday = Utility.DateUtility.addToDate(Utility.DateUtility.clean(now).getTime(), -1);
        // One transaction for all 350 inserts: three today and 347 yesterday, spaced a second
        // apart from one hour past yesterday's start.
        DatabaseChooser.getDatabase(app).runInTransaction(() -> {
            log(10202, "b.test", now - 1000, "127.0.0.2", "127.0.0.3");
            log(10201, "127.0.0.5", now - 2000);
            log(10201, "b.test", now - 3000, "127.0.0.2");
            for (int i = 0; i < 347; i++)
                log(10201, "127.0.0.7", yesterday + 3600000 + i * 1000);
        });

        activity = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        list = activity.findViewById(R.id.mApps);
        // The first page holds 349 of the 350 logs.
        count(349);
        // grouped by app and day: Beta, then Alpha's two rows of today under one header
        assertEquals("Beta", text(row(0, R.id.appName)));
        assertEquals(View.VISIBLE, row(1, R.id.header).getVisibility());
        assertEquals(View.GONE, row(2, R.id.header).getVisibility());
        String day = new SimpleDateFormat("EEE, d MMM yyyy").format(new Date(yesterday));
        assertEquals(day, text(row(2, R.id.dateBottom)));
        assertEquals(View.VISIBLE, row(3, R.id.header).getVisibility());

        SearchView search = ReflectionHelpers.getField(activity, "mSearchView");
        // The search ignores case: both b.test logs match.
        search.setQuery("B.TEST", false);
        count(2);
        search.setQuery("", false);
        count(349);

        row(0, R.id.connectionCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("b.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(0, R.id.connectionStats).performClick();
        // For b.test, 3 is Beta's connected count 2 plus Alpha's 1, and 2 counts the connections
        // dated today, since Beta's second one was moved to yesterday.
        assertEquals("3", text(activity.findViewById(R.id.totalConnections)));
        assertEquals("2", text(activity.findViewById(R.id.todayConnections)));
        assertEquals("127.0.0.2, 127.0.0.3", text(activity.findViewById(R.id.otherIPs)));
        // Both apps logged b.test.
        assertEquals(activity.getString(R.string.other_apps, 2), text(activity.findViewById(R.id.otherAppsTitle)));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.otherApps)).getAdapter().getItemCount());
        // The panel loads in the background; closing waits until its progress view is gone.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        activity.findViewById(R.id.closeStats).performClick();

        ((ViewGroup) row(348, R.id.views2)).findViewById(R.id.loadMore).performClick();
        // Load more on the last row of the first page brings the remaining log, and the new last
        // row shows the end-of-recordings text.
        count(350);
        assertEquals(activity.getString(R.string.end_of_recordings), text(row(349, R.id.dateBottom)));

        // Filtering by Beta's app leaves its one log; the filter bar's first child then removes
        // the filter.
        row(0, R.id.appFilter).performClick();
        count(1);
        ((ViewGroup) row(0, R.id.viewFilterTop)).getChildAt(0).performClick();
        count(349);

        // Picking yesterday's date in the dialog keeps that day's 347 entries; the second child of
        // dateFilter then clears it.
        activity.findViewById(R.id.addDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(yesterday);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count(347);
        ((ViewGroup) activity.findViewById(R.id.dateFilter)).getChildAt(1).performClick();
        count(349);

        // The pauses keep the new log's millisecond apart from the earlier ones and from the
        // refresh.
        Thread.sleep(5);
        long id = log(10201, "127.0.0.8", System.currentTimeMillis() - 1, "127.0.0.8");
        Thread.sleep(5);
        // The refresh listener is read from the SwipeRefreshLayout so the test can refresh without
        // a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        // The new log is the newest, so it becomes the first row.
        waitFor(() -> "127.0.0.8".equals(text(row(0, R.id.connectionTitle))));

        // A long click starts selection mode; its delete action asks for confirmation first.
        row(0, R.id.bodyBackgroundClickable).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(adapter(), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !"127.0.0.8".equals(text(row(0, R.id.connectionTitle))));
        assertNull(db.getAppLogDao().getAppLog("127.0.0.8", 10201, true));
        // Deleting the log also removed its connection rows.
        try (android.database.Cursor cursor = DatabaseChooser.getDatabase(app).query("SELECT * FROM AppLogConnection WHERE appLogId = ?", new Object[]{id})) {
            assertEquals(0, cursor.getCount());
        }

        // a refresh under a search redraws the search's rows, a new one included
        search.setQuery("B.TEST", false);
        count(2);
        log(10201, "new.b.test", System.currentTimeMillis() - 1);
        refresh.onRefresh();
        // new.b.test also contains the query, so the refreshed search shows it, the newest, first.
        count(3);
        assertEquals("new.b.test", text(row(0, R.id.connectionTitle)));
        assertEquals("b.test", text(row(2, R.id.connectionTitle)));
    }
}
