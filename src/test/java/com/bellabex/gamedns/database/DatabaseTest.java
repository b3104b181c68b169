/*
 * Exercises the Database rules that the Apps and Logs screens read. It covers how logged packets
 * merge into AppLog rows by time gap, and only once a subscription exists. It also covers how
 * removing one of two packages under a shared uid keeps the rule until the last one goes, how DNS
 * records expire and are looked up, and how app connections are paged by uid, time window, offset
 * and limit. Each test gets its database from TestSupport in setUp, and work that runs on
 * background executors is drained before asserting.
 */
package com.bellabex.gamedns.database;

import static com.bellabex.gamedns.TestSupport.drain;
import static com.bellabex.gamedns.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellabex.gamedns.TestSupport;
import com.bellabex.gamedns.database.applog.AppConnection;
import com.bellabex.gamedns.database.applog.AppLog;
import com.bellabex.gamedns.database.applog.AppLogConnection;
import com.renneza.dnschanger.Packet;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the Apps and Logs screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * One minute in milliseconds; every merge gap below is a multiple of it.
     */
    private static final long MIN = 60000;
    private Database db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.database();
    }

    /**
     * Builds a packet for uid 10001 to port 443, inserts it, and drains the log executor so the
     * row exists before the caller reads it.
     */
    private void log(String daddr, boolean allowed, long time) throws Exception {
        Packet packet = new Packet();
        packet.uid = 10001;
        packet.version = 4;
        packet.daddr = daddr;
        packet.dport = 443;
        packet.allowed = allowed;
        packet.time = time;
        db.insertLog(packet);
        drain(db.getLogExecutor());
    }

    private static ResourceRecord record(String qname, String resource, long time, int ttl) {
        ResourceRecord record = new ResourceRecord();
        record.QName = qname;
        record.Resource = resource;
        record.Time = time;
        record.TTL = ttl;
        return record;
    }

    @Test
    public void insertLogMergesByGapAndNeedsSubscription() throws Exception {
        // Logged before subscribe(), so no AppLog row may appear.
        log("127.0.0.9", true, MIN);
        assertNull("no subscription, no log", db.getAppLogDao().getAppLog("127.0.0.9", 10001, true));

        TestSupport.subscribe();
        db.getResourceRecordDao().insert(record("a.test", "127.0.0.10", 0, 100000));
        long t = 100 * MIN;
        log("127.0.0.10", true, t);
        log("127.0.0.10", true, t + MIN / 2);      // within a minute: not counted
        log("127.0.0.10", true, t + 2 * MIN);      // a public domain counts after 1 minute
        AppLog domain = db.getAppLogDao().getAppLog("a.test", 10001, true);
        assertTrue(domain.isDomain);
        // Packets at t, t+30s and t+2min give a count of 2, because the half-minute one falls
        // inside the one-minute gap.
        assertEquals(2, domain.connectedCount);
        // The gap from the last counted packet at t+2min to t+13min is 11 minutes, which is over
        // the ten-minute limit.
        log("127.0.0.10", true, t + 13 * MIN);     // more than 10 minutes: a new row
        AppLog next = db.getAppLogDao().getAppLog("a.test", 10001, true);
        assertTrue(next.id != domain.id);
        assertEquals(1, next.connectedCount);

        // Blocked rows are kept apart from allowed rows for the same domain and uid.
        log("127.0.0.10", false, t);               // a blocked domain counts after 5 minutes
        log("127.0.0.10", false, t + 3 * MIN);
        // Three minutes is under the five-minute gap for blocked traffic, so the count stays 1; at
        // six minutes it becomes 2.
        assertEquals(1, db.getAppLogDao().getAppLog("a.test", 10001, false).connectedCount);
        log("127.0.0.10", false, t + 6 * MIN);
        assertEquals(2, db.getAppLogDao().getAppLog("a.test", 10001, false).connectedCount);
        log("127.0.0.9", true, t);                 // so does a private address
        log("127.0.0.9", true, t + 3 * MIN);
        assertEquals(1, db.getAppLogDao().getAppLog("127.0.0.9", 10001, true).connectedCount);
        // Summed over the two allowed a.test rows: 2 in the first plus 1 in the second.
        assertEquals(3, db.getAppLogDao().getConnectionCount("a.test", 0, true));
    }

    @Test
    public void deleteAppKeepsRuleOfSharedUid() throws Exception {
        // Two packages sharing uid 10050 give one rule that lists both apps.
        installApp("com.test.one", "One", 10050, true, false, 1);
        installApp("com.test.two", "Two", 10050, true, false, 1);
        // Loading twice checks that a reload does not add the same apps again.
        for (int load = 0; load < 2; load++) {    // a later load lists each app once
            db.loadData();
            // loadData works in the background, so the test waits until isUpdateRunning clears.
            TestSupport.waitFor(() -> !db.isUpdateRunning());
            assertEquals(2, db.getRules().get(10050).apps.size());
        }
        AppLog appLog = new AppLog();
        appLog.uid = 10050;
        appLog.destination = "127.0.0.1";
        // A log row under the shared uid shows whether app logs survive while one package remains.
        db.getAppLogDao().insert(appLog);

        db.deleteApp("com.test.one");
        // deleteApp finishes its work on the rule executor, so that executor is drained before
        // checking.
        drain(db.getRuleExecutor());
        assertEquals(1, db.getRules().get(10050).apps.size());
        assertNotNull(db.getRuleDao().getRule(10050));
        assertNull(db.getAppDao().getApp("com.test.one"));
        // The uid's log row stays, because com.test.two still holds the uid.
        assertEquals(1, db.getAppLogDao().getApps("127.0.0.1").size());

        db.deleteApp("com.test.two");
        drain(db.getRuleExecutor());
        // With the last package gone, the rule and the uid's log rows are removed.
        assertNull(db.getRules().get(10050));
        assertNull(db.getRuleDao().getRule(10050));
        assertEquals(0, db.getAppLogDao().getApps("127.0.0.1").size());
    }

    @Test
    public void resourceRecordCleanAndGetDns() {
        // Both records are stored at time 1000. Going by the clean calls below, a TTL in seconds
        // ends at 1000 + 1×1000 = 2000 for short.test and 6000 for long.test.
        db.getResourceRecordDao().insert(record("short.test", "127.0.0.2", 1000, 1), record("long.test", "127.0.0.3", 1000, 5));
        assertEquals("short.test", db.getDNS("127.0.0.2"));
        // An address with no record gives null.
        assertNull(db.getDNS("127.0.0.4"));
        db.getResourceRecordDao().clean(2000);     // expiring exactly now is kept
        assertEquals("short.test", db.getDNS("127.0.0.2"));
        // 2001 is past short.test's end at 2000, while long.test lasts to 6000.
        db.getResourceRecordDao().clean(2001);
        assertNull(db.getDNS("127.0.0.2"));
        assertEquals("long.test", db.getDNS("127.0.0.3"));
    }

    @Test
    public void appConnectionsPageByOffsetWithinBounds() {
        // Five rows at times 1000 to 5000: rows 1–4 belong to uid 10001, row 5 to uid 10002, and
        // each has one connection to its own address.
        for (int i = 1; i <= 5; i++) {
            AppLog appLog = new AppLog();
            appLog.uid = i == 5 ? 10002 : 10001;
            appLog.destination = "127.0.0." + i;
            appLog.time = i * 1000;
            long id = db.getAppLogDao().insert(appLog);
            AppLogConnection connection = new AppLogConnection();
            connection.appLogId = id;
            connection.ip = appLog.destination;
            db.getAppLogDao().insert(connection);
        }
        // uid 10001, time in [2000, 5000): 4000, 3000, 2000; offset 1, limit 2
        List<AppConnection> page = db.getAppConnections(10001, 1, 2000, 5000, 2);
        assertEquals(2, page.size());
        // Rows come newest first, with the lower time bound inclusive and the upper exclusive.
        // Skipping one row drops 4000, and the limit of 2 keeps 3000 and 2000.
        assertEquals(3000, page.get(0).getLastTime());
        assertEquals(2000, page.get(1).getLastTime());
        // Each page entry carries its own connections, here the address set in the insert loop.
        assertEquals("127.0.0.3", page.get(0).appLogConnections.get(0).ip);
        // every uid, time in [1000, 5001): 5000 .. 1000; offset 3
        page = db.getAppConnections(-1, 3, 1000, 5001, 349);
        // Five rows, 5000 down to 1000; offset 3 skips three, leaving 2000 and 1000 even though
        // the limit is 349.
        assertEquals(2, page.size());
        assertEquals(2000, page.get(0).getLastTime());
    }
}
