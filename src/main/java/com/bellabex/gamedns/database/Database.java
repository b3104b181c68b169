/*
 * Keeps per-uid rules and installed-app records in a Room database in step with the package
 * manager, records app connections, and stores DNS resource records. Rule work runs on one serial
 * background executor and log writes on a second serial one, so writes of each kind keep their
 * submission order. The in-memory rules map is filled by loadData and then kept current by addApp
 * and deleteApp. Because those run on the same serial executor, they never overlap a load.
 * Construction queues a full load and a clean of stored resource records, and a listener gets
 * progress and completion through the UI-related callbacks.
 */
package com.bellabex.gamedns.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;

import com.renneza.dnschanger.Packet;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecord;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecordDao;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.database.app.App;
import com.bellabex.gamedns.database.app.AppDao;
import com.bellabex.gamedns.database.applog.AppConnection;
import com.bellabex.gamedns.database.applog.AppLog;
import com.bellabex.gamedns.database.applog.AppLogConnection;
import com.bellabex.gamedns.database.applog.AppLogDao;
import com.bellabex.gamedns.database.rule.Rule;
import com.bellabex.gamedns.database.rule.RuleDao;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import needle.BackgroundThreadExecutor;
import needle.Needle;
import needle.UiRelatedProgressTask;
import needle.UiRelatedTask;

public class Database {
    private final TinyDB tinyDB;
    private final RuleDao ruleDao;
    private final AppDao appDao;
    private final AppLogDao appLogDao;
    private final ResourceRecordDao resourceRecordDao;
    /**
     * Rules keyed by uid; each rule holds every app that shares its uid, so one entry can list
     * several packages. It is changed on the rule executor and handed out by reference from
     * getRules.
     */
    private final HashMap<Integer, Rule> rules = new HashMap<>();
    private final Context context;
    /**
     * Makes a second loadData call return at once while a load is queued or running; it is cleared
     * only in the UI-side completion callback, not when the background work ends.
     */
    private boolean loadingRules = false;
    /**
     * Same guard for cleanDNS, cleared in that task's UI-side callback.
     */
    private boolean cleaningResourceRecord = false;
    /**
     * All three executors are created lazily on first use; this one and the log executor are
     * serial.
     */
    private BackgroundThreadExecutor ruleExecutor;
    private BackgroundThreadExecutor logExecutor;
    private BackgroundThreadExecutor resourceRecordExecutor;
    private DatabaseProgressListener databaseProgressListener;

    /**
     * Both tasks queued here run in the background, so the rules map is still empty when the
     * constructor returns.
     */
    public Database(Context context) {
        this.context = context;
        tinyDB = new TinyDB(context);
        DatabaseChooser database = DatabaseChooser.getDatabase(context);
        appDao = database.appDao();
        ruleDao = database.ruleDao();
        appLogDao = database.appLogDao();
        resourceRecordDao = database.resourceRecordDao();

        loadData();
        cleanDNS();
    }

    public RuleDao getRuleDao() {
        return ruleDao;
    }

    public HashMap<Integer, Rule> getRules() {
        return rules;
    }

    public BackgroundThreadExecutor getRuleExecutor() {
        if (ruleExecutor == null)
            ruleExecutor = Needle.onBackgroundThread().serially();
        return ruleExecutor;
    }

    public void loadData() {
        loadData(false);
    }

    /**
     * fromFirstlaunch makes new rules take fixed defaults instead of the real-time settings, and
     * skips the closing 500 ms pause.
     */
    public void loadData(boolean fromFirstlaunch) {
        if (loadingRules)
            return;
        loadingRules = true;
        getRuleExecutor().execute(new UiRelatedProgressTask<Void, String>() {
            @Override
            public Void doWork() {
                publishProgress("0%");
                // Each load rebuilds the map, so an earlier load's apps are not listed twice.
                rules.clear();
                final PackageManager packageManager = context.getPackageManager();
                List<ApplicationInfo> apps = Utility.PackageUtils.getInstalledPackages(context, PackageManager.GET_META_DATA);

                List<App> updatedApps = new ArrayList<>();
                List<Rule> insertedRules = new ArrayList<>();

                int i = 0;
                // Kept as a double so value / all is a real fraction; for example i = 3 of 40
                // gives round(7.5) = 8%.
                double total = apps.size();

                for (ApplicationInfo info : apps) {
                    // Cancelling ends the scan, but the inserts and the cleanup after the loop
                    // still run on what was gathered.
                    if (isCanceled())
                        break;

                    // The app's own package never gets a rule or an app row from this scan.
                    if (info.packageName.equals(context.getPackageName()))
                        continue;

                    try {
                        String appName = info.loadLabel(packageManager).toString();
                        Rule rule = getRuleDao().getRule(info.uid);
                        // A uid with no stored rule gets one with logging off and DNS on, unless
                        // real-time protection is on outside first launch, in which case the two
                        // flags come from TinyDB with the same defaults.
                        if (rule == null) {
                            boolean lockdown_log = false;
                            boolean lockdown_dns = true;
                            if (!fromFirstlaunch && Settings.isRealTimeProtection(context)) {
                                lockdown_log = tinyDB.getBoolean("real_time_log", false);
                                lockdown_dns = tinyDB.getBoolean("real_time_dns", true);
                            }
                            rule = new Rule(info.uid, Utility.PackageUtils.getApplicationName(context, info.uid, appName),
                                    Utility.PackageUtils.isSystemApp(packageManager, info),
                                    lockdown_log,
                                    lockdown_dns);
                            insertedRules.add(rule);
                        }

                        // Existing app rows are queued for writing only when the label changed;
                        // new ones are built with install and update times. All are written in one
                        // batch after the loop.
                        App app = getAppDao().getApp(info.packageName);
                        if (app != null) {
                            if (!appName.equals(app.appName)) {
                                app.appName = appName;
                                updatedApps.add(app);
                            }
                        } else {
                            PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 0);
                            app = new App(info.uid, appName, info.packageName, packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
                            updatedApps.add(app);
                        }

                        // Several packages can share a uid: the first one puts its rule in the
                        // map, and later ones are added to that rule's app list instead of
                        // replacing it.
                        if (rules.containsKey(rule.uid)) {
                            Objects.requireNonNull(rules.get(rule.uid)).apps.add(app);
                        } else {
                            rule.apps.add(app);
                            rules.put(rule.uid, rule);
                        }
                    } catch (Throwable ignored) {
                    }
                    publishProgress(calculateProgress(i, total) + "%");
                    i++;
                }

                // Insert any new rules we found
                if (!insertedRules.isEmpty())
                    getRuleDao().insert(insertedRules.toArray(new Rule[0]));

                // Insert any new apps we have found
                if (!updatedApps.isEmpty())
                    getAppDao().insert(updatedApps.toArray(new App[0]));

                // Adds the root user rule entry and others
                insertUnknown(0, context.getString(R.string.title_root), "android.root", true);
                insertUnknown(1021, context.getString(R.string.title_gpsdaemon), "android.gps", true);
                insertUnknown(1051, context.getString(R.string.title_private_dns), "android.dns.private", true);

                // Remove apps that are not installed anymore from the Database
                List<Integer> deleteRule = getRuleDao().getAllUIDs();
                // Every stored uid that is not in the map after the scan and the fixed entries is
                // treated as uninstalled. Its app, rule, connection and log rows are then deleted
                // by uid.
                deleteRule.removeAll(rules.keySet());
                if (!deleteRule.isEmpty()) {
                    Integer[] allInvalidUIDs = deleteRule.toArray(new Integer[0]);
                    getAppDao().delete(allInvalidUIDs);
                    getRuleDao().delete(allInvalidUIDs);
                    getAppLogDao().deleteConnection(allInvalidUIDs);
                    getAppLogDao().deleteLog(allInvalidUIDs);
                }

                // On first launch the task ends here, without the pause below.
                if (fromFirstlaunch) return null;

                try {
                    // Wait 500ms after completion
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Adds a fixed uid that has no package-manager entry. The rule always gets logging off
            // and DNS on, the app gets zero timestamps, and rows are written one at a time.
            // Putting it into rules keeps it out of the cleanup that follows.
            private void insertUnknown(int uid, String appName, String packageName, boolean isSystem) {
                Rule rule = ruleDao.getRule(uid);
                if (rule == null) {
                    rule = new Rule(uid, Utility.PackageUtils.getApplicationName(context, uid, appName), isSystem, false, true);
                    getRuleDao().insert(rule);
                }
                App app = getAppDao().getApp(packageName);
                if (app == null) {
                    app = new App(uid, appName, packageName, 0, 0);
                    getAppDao().insert(app);
                } else if (!appName.equals(app.appName)) {
                    app.appName = appName;
                    getAppDao().insert(app);
                }

                if (rules.containsKey(rule.uid)) {
                    Objects.requireNonNull(rules.get(rule.uid)).apps.add(app);
                } else {
                    rule.apps.add(app);
                    rules.put(rule.uid, rule);
                }
            }

            @Override
            public void onProgressUpdate(String progress) {
                // Progress is dropped when no listener is set.
                if (databaseProgressListener != null)
                    databaseProgressListener.onProgressUpdate(progress);
            }

            @Override
            public void thenDoUiRelatedWork(Void result) {
                // Until this runs, isUpdateRunning stays true and further loadData calls are
                // ignored.
                loadingRules = false;

                if (databaseProgressListener != null)
                    databaseProgressListener.onPostExecute(isCanceled());
            }

            // Called only inside the loop, where the list is non-empty, so all is never zero.
            private long calculateProgress(double value, double all) {
                return Math.round((value / all) * 100);
            }
        });
    }

    /**
     * Queued on the rule executor, so the write lands after any pending load; the in-memory map is
     * not changed here.
     */
    public void updateRule(final Rule... rule) {
        getRuleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getRuleDao().insert(rule);
            }
        });
    }

    public AppDao getAppDao() {
        return appDao;
    }

    /**
     * isUpdate only suppresses the new-app notification; the rule and app rows are written either
     * way.
     */
    public void addApp(final String name, final boolean isUpdate) {
        if (name.equals(context.getPackageName()))
            return;
        getRuleExecutor().execute(new UiRelatedTask<App>() {
            @Override
            public App doWork() {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(name, 0);
                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();

                    // A uid seen for the first time gets a rule with the same defaults as a
                    // non-first-launch load.
                    Rule rule = getRuleDao().getRule(packageInfo.applicationInfo.uid);
                    if (rule == null) {
                        boolean lockdown_log = false;
                        boolean lockdown_dns = true;
                        if (Settings.isRealTimeProtection(context)) {
                            lockdown_log = tinyDB.getBoolean("real_time_log", false);
                            lockdown_dns = tinyDB.getBoolean("real_time_dns", true);
                        }

                        rule = new Rule(packageInfo.applicationInfo.uid, Utility.PackageUtils.getApplicationName(context, packageInfo.applicationInfo.uid, appName), Utility.PackageUtils.isSystemApp(packageManager, packageInfo.applicationInfo), lockdown_log, lockdown_dns);
                        getRuleDao().insert(rule);
                    }
                    rule.internet = -1;

                    App app = getAppDao().getApp(name);
                    if (app == null) {
                        app = new App(packageInfo.applicationInfo.uid, appName, name, packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
                    } else if (!appName.equals(app.appName)) {
                        app.appName = appName;
                    }
                    // The stored hash is cleared when it is empty or the package was updated since
                    // the recorded time. For example, a stored lastUpdate of 1000 with a package
                    // time of 2000 resets sha256 and sets lastUpdate to 2000.
                    if (app.sha256.isEmpty() || app.lastUpdate < packageInfo.lastUpdateTime) {
                        app.sha256 = "";
                        app.lastUpdate = packageInfo.lastUpdateTime;
                    }
                    getAppDao().insert(app);

                    // Removing before adding makes an App equal to the new one be replaced rather
                    // than listed twice.
                    if (rules.containsKey(rule.uid)) {
                        Rule r = rules.get(rule.uid);
                        r.apps.remove(app);
                        r.apps.add(app);
                    } else {
                        rule.apps.remove(app);
                        rule.apps.add(app);
                        rules.put(rule.uid, rule);
                    }

                    return app;
                } catch (PackageManager.NameNotFoundException ignore) {
                }
                // An unknown package name yields null, which the UI step must handle.
                return null;
            }

            @Override
            public void thenDoUiRelatedWork(App result) {
                try {
                    // Notifies only for fresh installs under real-time protection whose rule has
                    // internet access; a null result throws here and is swallowed by the catch.
                    if (!isUpdate && Settings.isRealTimeProtection(context) && Objects.requireNonNull(rules.get(result.uid)).hasInternet(context.getPackageManager()))
                        BlackHoleServices.showNewAppNotification(context, result);
                } catch (Exception ignore) {
                }
            }
        });
    }

    public void deleteApp(final String packageName) {
        getRuleExecutor().execute(new UiRelatedTask<Integer>() {
            @Override
            public Integer doWork() {
                App app = getAppDao().getApp(packageName);
                if (app != null) {
                    Rule rule = rules.get(app.uid);
                    if (rule != null) {
                        // Other packages still share this uid, so only this app leaves the list
                        // and the rule and its logs stay.
                        if (rule.apps.size() > 1) {
                            rule.apps.remove(app);
                        } else {
                            rules.remove(app.uid);
                            getRuleDao().delete(app.uid);
                            getAppLogDao().deleteConnection(app.uid);
                            getAppLogDao().deleteLog(app.uid);
                        }
                    }
                    // The app row is deleted even when no rule for its uid is in memory.
                    getAppDao().delete(packageName);
                    return app.uid;
                }
                return null;
            }

            @Override
            public void thenDoUiRelatedWork(Integer result) {
                if (result != null) {
                    // Cancels four notification ids derived from the uid; uid 10050 clears 10050,
                    // 20050, 23050 and 110050.
                    NotificationManagerCompat.from(context).cancel(result);
                    NotificationManagerCompat.from(context).cancel(result + 10000);
                    NotificationManagerCompat.from(context).cancel(result + 13000);
                    NotificationManagerCompat.from(context).cancel(result + 100000);
                }
            }
        });
    }

    public AppLogDao getAppLogDao() {
        return appLogDao;
    }

    /**
     * Separate from the rule executor, so log writes are not held behind a long load.
     */
    public BackgroundThreadExecutor getLogExecutor() {
        if (logExecutor == null)
            logExecutor = Needle.onBackgroundThread().serially();
        return logExecutor;
    }

    public void insertLog(final Packet packet) {
        getLogExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Without a subscription the packet is not recorded at all.
                if (Settings.hasSubscription(context)) {
                    String dns = getDNS(packet.daddr);

                    AppLog appLog = new AppLog(packet, dns);
                    // Entries are matched on destination, uid and enabled flag together.
                    AppLog oldAppLog = getAppLogDao().getAppLog(appLog.destination, appLog.uid, appLog.enabled);

                    if (appLog.isDomain) {
                        // For domain entries, every address seen for the domain is kept in a
                        // TinyDB set keyed by the domain; it is written back only when the set
                        // grew.
                        HashSet<String> translations = tinyDB.getHashSetString(appLog.destination);
                        if (translations.add(packet.daddr))
                            tinyDB.putHashSetString(appLog.destination, translations);
                    }

                    long timeBetweenConnections = 0;
                    if (oldAppLog != null)
                        timeBetweenConnections = appLog.time - oldAppLog.time;

                    // A new log row starts when there is no earlier one or the gap exceeds 10
                    // minutes; otherwise the old row's count and time are updated.
                    if (oldAppLog == null || timeBetweenConnections > TimeUnit.MINUTES.toMillis(10)) {
                        appLog.id = getAppLogDao().insert(appLog);

                        getAppLogDao().insert(new AppLogConnection(appLog.id, packet));
                    } else {
                        boolean messageWithDuration;
                        if (oldAppLog.isDomain) {
                            messageWithDuration = !oldAppLog.enabled;
                        } else {
                            messageWithDuration = Utility.isPrivateIPAddress(oldAppLog.destination);
                        }
                        // The minimum gap is 5 minutes for a domain entry whose enabled flag is
                        // false or for a private-IP destination, and 1 minute otherwise. Example:
                        // an enabled domain seen again after 3 minutes gains a count, but one seen
                        // after 30 seconds records nothing.
                        long minInterval = TimeUnit.MINUTES.toMillis(messageWithDuration ? 5 : 1);

                        if (timeBetweenConnections > minInterval) {
                            oldAppLog.connectedCount = oldAppLog.connectedCount + 1;
                            oldAppLog.time = appLog.time;
                            getAppLogDao().insert(oldAppLog);

                            getAppLogDao().insert(new AppLogConnection(oldAppLog.id, packet));
                        }
                    }
                }
            }
        });
    }

    public void delete(Long... id) {
        getLogExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Queued behind pending log inserts on the same serial executor.
                getAppLogDao().deleteLog(id);
            }
        });
    }

    public List<AppConnection> getAppConnections(int uid, int offset, long date_from, long date_to, int limit) {
        // A negative uid reads connections for all apps.
        return uid >= 0 ? getAppLogDao().getAppConnections(uid, offset, date_from, date_to, limit) : getAppLogDao().getAppConnections(offset, date_from, date_to, limit);
    }

    public ResourceRecordDao getResourceRecordDao() {
        return resourceRecordDao;
    }

    /**
     * Unlike the other two executors this one is not made serial, so inserts and cleaning are not
     * ordered against each other.
     */
    private BackgroundThreadExecutor getResourceRecordExecutor() {
        if (resourceRecordExecutor == null)
            resourceRecordExecutor = Needle.onBackgroundThread();
        return resourceRecordExecutor;
    }

    /**
     * Runs on the caller's thread; if the lookup throws, the address itself is returned.
     */
    public String getDNS(String destination) {
        try {
            return getResourceRecordDao().getDNS(destination);
        } catch (Throwable ignore) {
        }
        return destination;
    }

    public void insertDNS(final ResourceRecord resourceRecord) {
        getResourceRecordExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getResourceRecordDao().insert(resourceRecord);
            }
        });
    }

    public void cleanDNS() {
        if (cleaningResourceRecord)
            return;
        cleaningResourceRecord = true;
        getResourceRecordExecutor().execute(new UiRelatedTask<Void>() {
            @Override
            public Void doWork() {
                // Passes the current time; which records are removed is decided by the DAO.
                getResourceRecordDao().clean(System.currentTimeMillis());
                return null;
            }

            @Override
            public void thenDoUiRelatedWork(Void result) {
                cleaningResourceRecord = false;
            }
        });
    }

    /**
     * True from a loadData call until its UI-side completion callback.
     */
    public boolean isUpdateRunning() {
        return loadingRules;
    }

    public void setListener(DatabaseProgressListener databaseProgressListener) {
        this.databaseProgressListener = databaseProgressListener;
    }

    public void removeListener() {
        databaseProgressListener = null;
    }

    public interface DatabaseProgressListener {
        void onProgressUpdate(String progress);

        void onPostExecute(boolean canceled);
    }

    public interface DatabaseListener {
        void onPostExecute(boolean canceled);
    }
}
