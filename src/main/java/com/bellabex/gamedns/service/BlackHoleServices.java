/*
 * Runs the device-wide VPN tunnel that sends every app's DNS lookups to the servers the user
 * picked, and keeps a foreground notification with shortcuts to the app's screens. Callers send a
 * Command through the static start, reload and kill helpers. onStartCommand takes a wake lock and
 * queues the command on a HandlerThread, where CommandHandler establishes or tears down the tunnel
 * under the service's monitor. The tunnel file descriptor, the last Builder and the packet thread
 * are shared by the handler and the native start/stop methods. Broadcast receivers and a network
 * callback turn network, idle, user-switch and package events into reloads, stops or database
 * updates.
 */
package com.bellabex.gamedns.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.dnschanger.Allowed;
import com.renneza.dnschanger.Packet;
import com.renneza.dnschanger.Usage;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecord;
import com.renneza.dnschanger.service.BlackHoleService;
import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.ActivityApps;
import com.bellabex.gamedns.activity.ActivityLogs;
import com.bellabex.gamedns.activity.ActivityServers;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.database.app.App;
import com.bellabex.gamedns.database.rule.Rule;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.notification.NotificationHelper;
import com.bellabex.gamedns.utility.BroadcastListener;
import com.bellabex.gamedns.utility.LicenseActivation;
import com.bellabex.gamedns.utility.Listener;
import com.bellabex.gamedns.utility.Utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class BlackHoleServices extends BlackHoleService {

    /**
     * IP protocol numbers as they appear in packet headers, matched against the protocol argument
     * of getUidQ.
     */
    private static final int NETWORK_TCP = 6;
    private static final int NETWORK_UDP = 17;
    private static final int NETWORK_ICMPv4 = 1;
    private static final int NETWORK_ICMPv6 = 58;

    public static final String ACTION_OVER_DNS = "${applicationId}.over_dns";
    public static final String ACTION_UPDATE_HOME = "${applicationId}.update_home";

    public static final String EXTRA_REASON = "Reason";
    public static final String EXTRA_COMMAND = "Command";

    /**
     * run is answered directly in onStartCommand by refreshing the foreground notification, and
     * handleIntent does nothing for it; the other values are queued, and their ordinal becomes the
     * Message.what.
     */
    public enum Command {run, start, reload, stop, kill}

    private static final int ID_NOTIFY_FOREGROUND = 1;
    private static final int ID_NOTIFY_DISABLED = 2;
    private static final int ID_NOTIFY_ERROR = 4;
    public static final int ID_NOTIFY_EXPIRE = 5;

    /**
     * Handed to clients in onBind; its getService lets a bound component reach this instance
     * directly.
     */
    private IBinder mBinder = new BlackHoleServiceBinder();
    private TinyDB tinyDB;
    private volatile Looper commandLooper;
    /**
     * Both are written in onCreate on the main thread and read from other threads, so volatile
     * makes the new values visible there.
     */
    private volatile CommandHandler commandHandler;
    /**
     * Tunnel descriptor from Builder.establish; null means no tunnel is up, and start, reload and
     * stop test it to decide what to do.
     */
    private ParcelFileDescriptor vpn = null;
    /**
     * Configuration of the tunnel now in use, kept so reload can compare it against a freshly
     * built one and skip re-establishing when nothing changed.
     */
    private Builder last_builder = null;
    /**
     * Thread running the native packet loop; it sets this field to null itself when the loop
     * returns, and startNative starts a new loop only while it is null.
     */
    private Thread tunnelThread = null;
    /**
     * Cleared when the device switches to another user; while false, handleIntent ignores start
     * and reload and stop keeps the enabled flag.
     */
    private boolean user_foreground = true;
    private NotificationManager notificationManager;
    private ConnectivityManager connectivityManager;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver userReceiver;
    private BroadcastReceiver packageChangedReceiver;
    private BroadcastReceiver idleStateReceiver;
    private ConnectivityManager.NetworkCallback networkMonitorCallback;
    private BroadcastListener broadcastListener;
    private BroadcastReceiver housekeepingReceiver;

    /**
     * One wake lock shared by all instances and created lazily in getLock; releaseLock drops it so
     * the next getLock makes a new one.
     */
    private static volatile PowerManager.WakeLock wlInstance = null;

    private void nativeError(int error, String message) {
    }

    private void logPacket(Packet packet) {
    }

    /**
     * Called with each resolved DNS record and stores it so the app's logs can show it.
     */
    private void dnsResolved(ResourceRecord rr) {
        getDatabase().insertDNS(rr);
    }

    private boolean isDomainBlocked(String name) {
        return false;
    }

    /**
     * Every packet is let through; it is only logged, and only when its uid is known (not -1), is
     * not this app's own uid and has a Rule with logging switched on.
     */
    private Allowed isAddressAllowed(Packet packet) {
        packet.allowed = true;
        if (packet.uid >= 0 && packet.uid != android.os.Process.myUid()) {
            Rule rule = getRules().get(packet.uid);
            if (rule != null && rule.log) {
                getDatabase().insertLog(packet);
            }
        }
        return new Allowed();
    }

    private void accountUsage(Usage usage) {
    }

    /**
     * Looks up the owning app of a TCP or UDP connection through ConnectivityManager on Android Q
     * and later; other protocols, older releases or a missing service all give -1, which
     * isAddressAllowed treats as unknown and does not log.
     */
    private int getUidQ(int version, int protocol, String saddr, int sport, String daddr, int dport) {
        if ((protocol == NETWORK_TCP) || (protocol == NETWORK_UDP))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null)
                    return cm.getConnectionOwnerUid(protocol, new InetSocketAddress(saddr, sport), new InetSocketAddress(daddr, dport));
            }
        return -1;
    }

    /**
     * A non-null reason from the native side sends a kill command, so the service stops and the
     * enabled flag is cleared.
     */
    private void nativeExit(String reason) {
        if (reason != null) kill("Native Exit.", this);
    }


    /**
     * Handle from native_init, shared by every instance because it is static; zero means none
     * exists. Freeing it and resetting it to zero happen under native_lock so two paths cannot
     * free the same handle.
     */
    private static long native_context = 0;
    private static final Object native_lock = new Object();

    /**
     * Does nothing while a packet thread is still alive, so reload must call stopNative before
     * starting again on a new descriptor. The loop reads from the given descriptor until
     * native_stop ends it.
     */
    public void startNative(ParcelFileDescriptor vpn) {

        native_socks5(
                "",
                0,
                "",
                ""
        );

        if (tunnelThread == null) {
            native_start(native_context, 5);
            // The loop blocks inside native_run for the whole life of the tunnel, so it runs on
            // its own thread rather than on the command thread.
            tunnelThread = new Thread() {
                @Override
                public void run() {
                    native_run(native_context, vpn.getFd(),
                            false,
                            3);
                    tunnelThread = null;
                }
            };
            tunnelThread.start();
        }
    }

    /**
     * Signals the native loop, then waits until its thread has exited before native_clear;
     * clearing while the loop still runs would reset state it is using.
     */
    public void stopNative() {
        if (tunnelThread != null) {

            native_stop(native_context);

            // The field is read again after each join because the thread sets it to null when it
            // finishes, which ends the wait.
            Thread t = tunnelThread;
            while (t != null && t.isAlive()) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                t = tunnelThread;
            }
            tunnelThread = null;

            native_clear(native_context);
        }
    }

    private void setPcap(boolean enabled, Context context) {
        TinyDB tinyDB = new TinyDB(context);
        try {
            Integer.parseInt(tinyDB.getString("pcap_record_size", String.valueOf(64)));
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            Integer.parseInt(tinyDB.getString("pcap_file_size", String.valueOf(2)));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Returned from onBind, so a component in the same process can reach the service object.
     */
    public class BlackHoleServiceBinder extends Binder {
        @NonNull
        public BlackHoleServices getService() {
            return BlackHoleServices.this;
        }

        @Override
        protected boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // LAST_CALL_TRANSACTION is the code the system sends when it revokes the VPN, so it is
            // routed to onRevoke before normal binder handling.
            if (code == IBinder.LAST_CALL_TRANSACTION)
                onRevoke();
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Service
     */

    @Override
    public void onCreate() {
        // A context left by an earlier instance is still set in the static field; it is stopped
        // and freed first so the new instance starts with its own.
        if (native_context != 0) {
            native_stop(native_context);
            synchronized (native_lock) {
                native_done(native_context);
                native_context = 0;
            }
        }

        native_context = native_init(Build.VERSION.SDK_INT);

        setPcap(false, this);

        super.onCreate();

        // Entered as a foreground service at once, because a service launched with
        // startForegroundService must call startForeground quickly; the call at the end only
        // refreshes the same notification.
        startForeground(false);

        tinyDB = new TinyDB(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Commands run one at a time on this thread, in the order they arrived, so start, reload
        // and stop never overlap.
        HandlerThread commandThread = new HandlerThread(getPackageName() + ".command", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        commandThread.start();

        commandLooper = commandThread.getLooper();
        commandHandler = new CommandHandler(commandLooper);

        // Each registration stores its receiver or callback in a field so onDestroy can unregister
        // it.
        registerNotifyExpire();
        registerAppChanges();
        registerUserSwitch();
        registerIdleSwitch();
        registerMonitorChanges();
        broadcastListener = new BroadcastListener(this);
        registerDayModeChanges();

        startForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called again on each start because every command is delivered through
        // startForegroundService, which needs a startForeground call each time.
        startForeground(false);

        /**
         *  When intent is null, the service was restarted in background so lets start our command and restart.
         */
        if (intent == null) {
            // The system restarts a sticky service with a null intent, so a fresh intent is built
            // and given start or kill depending on whether the settings say the VPN should be
            // running.
            intent = new Intent(this, BlackHoleServices.class);

            if (intent.getSerializableExtra(EXTRA_COMMAND) == null) {
                boolean enabled = Settings.isVPNRunning(this);
                intent.putExtra(EXTRA_REASON, "Intent recreated.");
                intent.putExtra(EXTRA_COMMAND, enabled ? Command.start : Command.kill);
            }
        }
        // run needs no work on the command thread, so it only refreshes the notification and is
        // never queued.
        if (intent.getSerializableExtra(EXTRA_COMMAND) == Command.run){
            startForeground(true);
            return START_STICKY;
        }

        try {
            // A wake lock is held while a command waits in the queue, unless the app is exempt
            // from battery optimizations, in which case any held lock is dropped; handleMessage
            // releases one hold after each command.
            if (!Utility.isIgnoringBatteryOptimizations(this)) {
                getLock(this).acquire();
            } else {
                releaseLock(this);
            }
        } catch (Throwable ignored) {
        }

        commandHandler.queue(intent);

        return START_STICKY;
    }

    /**
     * Called when the user or another VPN app takes the VPN away: tells the user, clears the saved
     * enabled flag, asks the home screen to refresh and sends a kill command so the service shuts
     * down.
     */
    @Override
    public void onRevoke() {
        NotificationCompat.Builder builder = BlackHoleServices.getNotification(this, "other", "Other", "", "", NotificationHelper.Priority.DEFAULT);
        builder.setContentTitle(getString(R.string.msg_revoked_new));
        builder.setContentText(getString(R.string.msg_revoked_desc));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.msg_revoked_desc)));
        builder.setContentIntent(getPendingIntent(this, Home.class));

        // From Android 13 posting needs the notification permission; without it the notification
        // is skipped, but the flag is still cleared and the service still stops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(ID_NOTIFY_DISABLED, builder.build());
        }

        tinyDB.putBoolean("enabled", false);
        broadcastManager.sendBroadcast(new Intent(ACTION_UPDATE_HOME));

        kill("VPN revoked.", this);

        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Holds the same monitor as handleMessage, so teardown cannot interleave with a command
        // running on the command thread.
        synchronized (this) {
            commandLooper.quit();
            // Drops commands still waiting so none run after the service is gone.
            commandHandler.removeCallbacksAndMessages(null);
            releaseLock(this);

            broadcastListener.release();

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; each is caught on its own so the rest of the teardown still runs.
            try {
                unregisterReceiver(housekeepingReceiver);
            } catch (IllegalArgumentException ignored) {
            }

            try {
                unregisterReceiver(userReceiver);
            } catch (IllegalArgumentException ignored) {
            }

            try {
                unregisterReceiver(idleStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }

            try {
                unregisterReceiver(packageChangedReceiver);
            } catch (IllegalArgumentException ignored) {
            }

            if (networkMonitorCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkMonitorCallback);
                networkMonitorCallback = null;
            }

            try {
                commandHandler.stop();
            } catch (Throwable ex) {

            }

            // Frees the shared native handle and marks it gone with zero, so the next onCreate
            // does not free it again.
            synchronized (native_lock) {
                native_done(native_context);
                native_context = 0;
            }
        }
        super.onDestroy();
    }


    /**
     * Builds the tunnel configuration from the saved addresses and the chosen DNS servers, and
     * returns null when no usable DNS server is configured; start treats null as a failure, and
     * reload compares the result with last_builder.
     */
    public Builder getBuilder() {
        Builder builder = new Builder();

        // Session name
        builder.setSession(getString(R.string.app_name));

        // Build network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            builder.setMetered(Utility.isMeteredNetwork(this));

        // A single /32 IPv4 address, with a default route so all IPv4 traffic enters the tunnel.
        builder.addAddress(tinyDB.getString("vpn4", "10.1.10.1"), 32);
        builder.addRoute("0.0.0.0", 0);

        // 2000::/3 covers the global unicast IPv6 range, so public IPv6 traffic enters the tunnel
        // as well.
        builder.addAddress(tinyDB.getString("vpn6", "fd00:1:fd00:1:fd00:1:fd00:1"), 128);
        builder.addRoute("2000::", 3);

        // The MTU comes from the native layer so the interface and the packet loop agree on the
        // largest packet.
        builder.setMtu(native_get_mtu());

        List<InetAddress> dns = getDns(this);
        if (dns.isEmpty()) {
            return null;
        } else
            for (InetAddress d : dns)
                builder.addDnsServer(d);

        //Set exclude apps
        try {
            // This app's own traffic bypasses the tunnel.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException ex) {
        }
        // exclude_apps holds uids as decimal strings; each uid is mapped to its packages and each
        // package bypasses the tunnel, while entries that fail to parse or resolve are skipped.
        if (Settings.hasSubscription(this)) {
            final PackageManager pm = this.getPackageManager();
            for (String exclude_app : tinyDB.getListString("exclude_apps"))
                try {
                    String[] packages = pm.getPackagesForUid(Integer.parseInt(exclude_app));
                    if (packages != null) {
                        for (String str : packages) {
                            builder.addDisallowedApplication(str);
                        }
                    }
                } catch (Exception ignored) {

                }
        }

        // Set configure intent

        Intent configure = new Intent(this, Home.class);
        // Lets the system's VPN settings screen open the home activity; FLAG_IMMUTABLE is required
        // on newer Android releases.
        PendingIntent pi = PendingIntent.getActivity(this, 0, configure, PendingIntent.FLAG_IMMUTABLE);
        builder.setConfigureIntent(pi);

        return builder;
    }

    protected HashMap<Integer, Rule> getRules() {
        return getDatabase().getRules();
    }

    /**
     * Reference-counted, so each acquire needs its own release; synchronized so two threads cannot
     * create two locks.
     */
    protected static synchronized PowerManager.WakeLock getLock(Context context) {
        if (wlInstance == null) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            wlInstance = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ".wakelock");
            wlInstance.setReferenceCounted(true);
        }
        return wlInstance;
    }

    /**
     * Releases every outstanding hold, however many acquires were made, then drops the instance.
     */
    protected static synchronized void releaseLock(Context context) {
        if (wlInstance != null) {
            while (wlInstance.isHeld()) {
                wlInstance.release();
            }
            wlInstance = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public Database getDatabase() {
        return MyApp.getInstance().database();
    }

    /**
     * Scans the running services for this class by name; the static helpers below use it to decide
     * whether a command should be sent.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BlackHoleServices.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing if the service is already running, so a running instance gets start commands by
     * direct intents instead.
     */
    public static void start(String reason, Context context) {
        if (isRunning(context)) return;

        Intent intent = new Intent(context, BlackHoleServices.class);
        intent.putExtra(EXTRA_COMMAND, Command.start);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends reload only when the service runs and the settings say the VPN is on, so network and
     * idle events never start a tunnel the user turned off.
     */
    public static void reload(String reason, Context context) {
        if (isRunning(context) && Settings.isVPNRunning(context)) {
            Intent intent = new Intent(context, BlackHoleServices.class);
            intent.putExtra(EXTRA_COMMAND, Command.reload);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Sends kill only when the service runs; otherwise there is nothing to stop.
     */
    public static void kill(String reason, Context context) {
        if (isRunning(context)) {
            Intent intent = new Intent(context, BlackHoleServices.class);
            intent.putExtra(EXTRA_COMMAND, Command.kill);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * The platform channel id is the package name, an underscore and channelId, and the same id
     * goes on the builder so it matches the channel. On Android O and later the channel (and
     * group, when groupId is not empty) is created on each call before use. The priority value
     * supplies one number for the builder and another for the channel importance.
     */
    public static NotificationCompat.Builder getNotification(Context context, String channelId, String channelName, String groupId, String groupName, NotificationHelper.Priority importance) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + "_" + channelId);

        builder.setSmallIcon(R.drawable.icon2);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        builder.setPriority(importance.getBelow24());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName() + "_" + channelId, channelName, importance.getAboveAnd24());

                // Keeps the ongoing widget notification from adding a badge to the launcher icon.
                if (channelId.equals("widget")) notificationChannel.setShowBadge(false);

                if (!groupId.isEmpty()) {
                    notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(context.getPackageName() + "_" + groupId, groupName));
                    notificationChannel.setGroup(context.getPackageName() + "_" + groupId);
                }

                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder.setChannelId(context.getPackageName() + "_" + channelId);
        }

        return builder;
    }

    public static PendingIntent getPendingIntent(Context context, Class<?> c) {
        return PendingIntent.getActivity(context, 0, new Intent(context, c), PendingIntent.FLAG_IMMUTABLE);
    }



    /**
     * The id is the app's uid plus 13000, for example uid 10123 gives 23123, so each app has its
     * own notification and a repeat for the same app replaces it.
     */
    public static void showNewAppNotification(@NonNull Context context, App app) {
        NotificationCompat.Builder builder = BlackHoleServices.getNotification(context, "new_app", context.getString(R.string.channel_title_new_app), "", "", NotificationHelper.Priority.DEFAULT);
        builder.setSmallIcon(R.drawable.vector_notify);

        builder.setContentTitle(String.format(context.getString(R.string.tlt_new_app), app.appName));
        builder.setContentText(String.format(context.getString(R.string.msg_new_app_new), app.appName));

        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(String.format(context.getString(R.string.msg_new_app_new), app.appName)));

        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setContentIntent(BlackHoleServices.getPendingIntent(context, Home.class));

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(app.uid + 13000, builder.build());
        }
    }

    /**
     * The id is the current time in milliseconds cast to int, so calls made at different times
     * post separate notifications instead of replacing each other.
     */
    public static void showStandardNotification(@NonNull Context context, String title, String message) {
        NotificationCompat.Builder builder = BlackHoleServices.getNotification(context, "other", "Other", "", "", NotificationHelper.Priority.DEFAULT);

        builder.setContentTitle(title);
        builder.setContentText(message);

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        builder.setContentIntent(BlackHoleServices.getPendingIntent(context, Home.class));

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), builder.build());
        }
    }



    /**
     * With notify false it makes this a foreground service; with true it only reposts the same
     * notification id, which is how it is refreshed after start, reload or a day/night change. The
     * custom layout follows night mode, and on Android S and later the heights, widths and
     * paddings are set in dp on the views.
     */
    public void startForeground(boolean notify) {
        RemoteViews contentView;
        if (Utility.isNightMode(this)) {
            contentView = new RemoteViews(this.getPackageName(), R.layout.layout_widget_dark);
        } else
            contentView = new RemoteViews(this.getPackageName(), R.layout.layout_widget_light);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            float size = 48.0f;
            contentView.setViewLayoutHeight(R.id.main, size, TypedValue.COMPLEX_UNIT_DIP);

            contentView.setViewPadding(R.id.widgetIcon, 0, 5, 0, 5);
            for (int id : new int[]{R.id.icon1, R.id.icon2, R.id.icon3}) {
                contentView.setViewPadding(id, 9, 9, 9, 9);
                size = 30.0f;
                contentView.setViewLayoutWidth(id, size, TypedValue.COMPLEX_UNIT_DIP);
                contentView.setViewLayoutHeight(id, size, TypedValue.COMPLEX_UNIT_DIP);
            }
        }

        contentView.setOnClickPendingIntent(R.id.widgetIcon, getPendingIntent(this, Home.class));
        contentView.setOnClickPendingIntent(R.id.widgetServers, getPendingIntent(this, ActivityServers.class));
        contentView.setOnClickPendingIntent(R.id.widgetApps, getPendingIntent(this, ActivityApps.class));
        contentView.setOnClickPendingIntent(R.id.widgetLogs, getPendingIntent(this, ActivityLogs.class));

        NotificationCompat.Builder builder = BlackHoleServices.getNotification(this, "widget", "Widget", "", "", NotificationHelper.Priority.LOW);

        builder.setSmallIcon(R.drawable.whicon);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setCustomContentView(contentView);

        builder.setGroup("Widget");
        builder.setGroupSummary(false);

        try {
            if (notify) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    notificationManager.notify(ID_NOTIFY_FOREGROUND, builder.build());
                }
            } else
                startForeground(ID_NOTIFY_FOREGROUND, builder.build());
        } catch (Exception e) {
            // If building or posting the custom layout fails, a plain text notification is used
            // instead; the argument is inverted so the fallback also does the startForeground call
            // when that was what was asked for.
            backup(!notify);
        }
    }

    /**
     * Plain notification naming the selected DNS server; with foreground true it calls
     * startForeground, otherwise it posts the same id when the permission is granted.
     */
    private void backup(boolean foreground){
        ActivityServers.DNSItem dnsItem = Settings.getPrivateDNS(this);

        NotificationCompat.Builder builder = BlackHoleServices.getNotification(this, "widget", "Widget", "", "", NotificationHelper.Priority.LOW);
        builder.setSmallIcon(R.drawable.icon2);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(String.format(getString(R.string.connected_to), dnsItem.getName()));
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(String.format(getString(R.string.connected_to), dnsItem.getName())));

        builder.setOngoing(true);
        builder.setShowWhen(false);

        builder.setGroup("Widget");
        builder.setGroupSummary(false);
        builder.setContentIntent(getPendingIntent(this, Home.class));

        if (foreground){
            startForeground(ID_NOTIFY_FOREGROUND, builder.build());
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(ID_NOTIFY_FOREGROUND, builder.build());
        }
    }

    /**
     * Turns the selected server's address strings into InetAddress values, dropping loopback and
     * wildcard addresses and logging any that fail to parse; an empty result makes getBuilder
     * return null.
     */
    private List<InetAddress> getDns(Context context){
        List<InetAddress> dnsAddrs = new ArrayList<>();

        final ActivityServers.DNSItem privateDns = Settings.getPrivateDNS(this);
        if (privateDns != null) {
            for (String ip : privateDns.getDNS()) {
                try {
                    InetAddress addr = InetAddress.getByName(ip);
                    if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress())
                        dnsAddrs.add(addr);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return dnsAddrs;
    }

    /**
     * SecurityException is passed to the caller, while any other failure gives null, which start
     * and reload treat as a failed start. The active network becomes the tunnel's underlying
     * network, so the system reports that network's traffic for the VPN.
     */
    public ParcelFileDescriptor startVPN(Builder builder) throws SecurityException {
        try {
            ParcelFileDescriptor vpn = builder.establish();

            // set underlying network
            Network active = connectivityManager.getActiveNetwork();
            if (active != null)
                setUnderlyingNetworks(new Network[]{active});

            return vpn;
        } catch (SecurityException ex) {
            throw ex;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Closing the descriptor tears down the VPN interface; stopNative must run first so the packet
     * loop is no longer reading from it.
     */
    public void stopVPN(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerDayModeChanges() {

        // Reposts the foreground notification so it switches between the light and dark layouts.
        broadcastListener.registerDayModeChanges(new Listener.DayModeChanged() {
            @Override
            public void onChange() {
                BlackHoleServices.this.startForeground(true);

            }
        });
    }

    private void registerAppChanges() {
        // Keeps the app database in step with installs and removals; the package name is the data
        // URI's scheme-specific part, for example package:com.example.app gives com.example.app.
        packageChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null || intent.getData() == null) return;

                Uri data = intent.getData();
                String packageName = data.getEncodedSchemeSpecificPart();

                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    getDatabase().addApp(packageName, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // Only a removal that also deleted data deletes the record, so an update,
                    // which removes the package with data kept, leaves it.
                    if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
                        getDatabase().deleteApp(packageName);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageChangedReceiver, intentFilter);
    }

    private void registerNotifyExpire(){
        // On each housekeeping broadcast it cleans the DNS table and calls registerHousekeeping
        // again; the same call at the end of this method makes the first one.
        housekeepingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDatabase().cleanDNS();

                LicenseActivation.registerHousekeeping(context);
            }

            private void notify(Context context, long daysUntil, boolean nUntil){
                NotificationCompat.Builder builder = BlackHoleServices.getNotification(context, "notify_expire", getString(R.string.expiring_license), "", "", NotificationHelper.Priority.DEFAULT);
                builder.setContentTitle(nUntil ? getString(R.string.expires_hours) : String.format(getString(R.string.expires_days), String.valueOf(daysUntil)));
                builder.setContentText(context.getString(R.string.press_to_view));
                builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Settings.class)
                        .putExtra("manageMode", true), PendingIntent.FLAG_IMMUTABLE));
                builder.setGroupSummary(false);

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    notificationManager.notify(ID_NOTIFY_EXPIRE, builder.build());
                }
            }
        };

        // From Android 14 a receiver registered at runtime for non-system broadcasts must be given
        // an export flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(housekeepingReceiver, new IntentFilter(getPackageName() + "_housekeeping"));
        }else registerReceiver(housekeepingReceiver, new IntentFilter(getPackageName() + "_housekeeping"), RECEIVER_EXPORTED);
        LicenseActivation.registerHousekeeping(this);
    }

    /**
     * Reloads the tunnel when the device leaves idle mode, so it is re-established if the network
     * changed while dozing; entering idle does nothing.
     */
    private void registerIdleSwitch() {
        idleStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm.isDeviceIdleMode())
                    return;
                reload("Idle state changed", BlackHoleServices.this);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        registerReceiver(idleStateReceiver, intentFilter);
    }

    private void registerUserSwitch() {
        // Background stops only the tunnel, and foreground starts it again after a three-second
        // pause when the settings say it should run.
        userReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than ACTION_USER_FOREGROUND counts as going to the background,
                // and handleIntent reads this field later to decide which commands to run.
                user_foreground = Intent.ACTION_USER_FOREGROUND.equals(intent.getAction());
                if (user_foreground){
                    if (Settings.isVPNRunning(context)) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        // start() is a no-op while the service runs, so the command goes to it
                        // directly.
                        ContextCompat.startForegroundService(context, new Intent(context, BlackHoleServices.class)
                                .putExtra(EXTRA_COMMAND, Command.start).putExtra(EXTRA_REASON, "User went to foreground."));
                    }
                }else{
                    // Only the tunnel stops: the service and this receiver stay for the return.
                    ContextCompat.startForegroundService(context, new Intent(context, BlackHoleServices.class)
                            .putExtra(EXTRA_COMMAND, Command.stop).putExtra(EXTRA_REASON, "User went to background."));
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userReceiver, intentFilter);
    }

    /**
     * Reloads only when the connection category from getConnectionType changes: going from
     * non-roaming Wi-Fi (0) to non-roaming mobile (1) reloads, while capability updates on the
     * same Wi-Fi network do not.
     */
    private void registerMonitorChanges() {
        networkMonitorCallback = new ConnectivityManager.NetworkCallback() {
            // Read once when the callback is created, so the first event is compared against the
            // state at registration.
            private int currentConnection = getConnectionType();

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                detectChanges();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                detectChanges();
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                detectChanges();
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                detectChanges();
            }

            private void detectChanges() {
                int newConnection = getConnectionType();
                if (newConnection != currentConnection) {
                    currentConnection = newConnection;
                    reload("Network change", BlackHoleServices.this);
                }
            }
        };

        try {
            // Only networks with internet capability are watched.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(networkRequest, networkMonitorCallback);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts the active network into categories: -1 for no connection, 0 for Wi-Fi without roaming,
     * 1 for mobile without roaming, -1 for any other non-roaming type and 2 for a roaming network.
     * For example, Wi-Fi while roaming fails both first tests, is not in the other group, and
     * gives 2.
     */
    public int getConnectionType() {
        int connection;
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active == null || !active.isConnected())
            connection = -1;
        else {
            boolean wifi = ConnectivityManager.TYPE_WIFI == active.getType();
            if (wifi && !active.isRoaming())
                connection = 0;
            else {
                boolean mobile = ConnectivityManager.TYPE_MOBILE == active.getType();
                if (mobile && !active.isRoaming())
                    connection = 1;
                else if (!wifi && !mobile && !active.isRoaming())
                    connection = -1;
                else
                    connection = 2;
            }
        }

        return connection;
    }

    /**
     * Runs on the command HandlerThread, so start, reload, stop and kill run one after another and
     * never on the main thread.
     */
    private final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        /**
         * Intents without a command are dropped; otherwise the intent rides in the message and the
         * enum ordinal is the what field.
         */
        public void queue(Intent intent) {
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            if (cmd == null)
                return;

            Message msg = commandHandler.obtainMessage();
            msg.obj = intent;
            msg.what = cmd.ordinal();
            commandHandler.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Same monitor as onDestroy, so a command never runs during teardown.
                synchronized (BlackHoleServices.this) {
                    handleIntent((Intent) msg.obj);
                }

                // Releases one hold of the wake lock taken in onStartCommand, so the lock is held
                // only while commands are waiting.
                PowerManager.WakeLock wakeLock = getLock(BlackHoleServices.this);
                if (wakeLock.isHeld())
                    wakeLock.release();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        private void handleIntent(Intent intent) {
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            if (cmd == null)
                return;

            // Outside the user's foreground session only stop and kill run; start and reload are
            // ignored until the user returns.
            if (!(cmd == Command.stop || cmd == Command.kill || user_foreground))
                return;

            try {
                if (cmd != Command.run) {
                    if (cmd == Command.start)
                        start();
                    else if (cmd == Command.reload)
                        reload();
                    else if (cmd == Command.stop)
                        stop();
                    else if (cmd == Command.kill)
                        kill();

                    // Asks the runtime to collect garbage after each command.
                    System.gc();
                }
            } catch (Throwable exception) {
                // A failed start or reload calls VpnService.prepare, while a failure in stop or
                // kill falls back to a full kill.
                if (cmd == Command.start || cmd == Command.reload)
                    VpnService.prepare(BlackHoleServices.this);
                else
                    kill();
            }
        }

        /**
         * Builds and establishes the tunnel only when none exists, so a repeated start only
         * refreshes the enabled flag and the notification. A null builder (no DNS) or a null
         * descriptor throws, and handleIntent catches it.
         */
        private void start() {
            if (vpn == null) {
                last_builder = getBuilder();
                if (last_builder == null)
                    throw new StartFailedException(getString(R.string.msg_start_failed));

                vpn = startVPN(last_builder);
                if (vpn == null)
                    throw new StartFailedException(getString(R.string.msg_start_failed));
                startNative(vpn);
            }

            tinyDB.putBoolean("enabled", vpn != null);
            startForeground(true);
        }

        /**
         * When the new configuration equals last_builder, the descriptor is kept and only the
         * packet loop restarts. Otherwise the new tunnel is established before the old one is
         * closed; if that fails, it waits three seconds after closing the old one and tries once
         * more, and a tunnel still missing ends in kill.
         */
        private void reload() {
            Builder builder = getBuilder();
            if (Objects.equals(last_builder, builder)) {
                if (vpn != null) {
                    stopNative();
                    startNative(vpn);
                }
            } else {
                last_builder = builder;

                ParcelFileDescriptor prev = vpn;
                // Built while the previous descriptor is still open, so the VPN interface can be
                // handed over without a gap.
                vpn = startVPN(builder);

                if (prev != null) {
                    stopNative();
                    stopVPN(prev);

                    if (vpn == null) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        vpn = startVPN(last_builder);
                        if (vpn == null) {
                            kill();
                            return;
                        }
                    }
                }

                if (vpn == null) {
                    kill();
                    return;
                }

                startNative(vpn);

                tinyDB.putBoolean("enabled", vpn != null);
                startForeground(true);
            }
        }

        /**
         * Stops the packet loop before closing the descriptor it reads from, then forgets the
         * descriptor so a later start builds a new one.
         */
        public void stop() {
            if (vpn != null) {
                stopNative();
                stopVPN(vpn);
                vpn = null;
            }

            // A stop while the user is in the background keeps the flag, so the tunnel starts
            // again when the user returns.
            if (user_foreground)
                tinyDB.putBoolean("enabled", false);
        }

        /**
         * Unlike stop, the enabled flag is always cleared and the service leaves the foreground
         * and stops itself, which leads to onDestroy.
         */
        private void kill() {
            stop();
            tinyDB.putBoolean("enabled", false);

            stopForeground(true);
            stopSelf();
        }

        /**
         * Thrown by start when no tunnel could be built, carrying the start-failed message.
         */
        public class StartFailedException extends IllegalStateException {
            public StartFailedException(@NonNull String message) {
                super(message);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public class Builder extends VpnService.Builder {
        private final List<String> listRoute = new ArrayList<>();
        private final List<String> listAddress = new ArrayList<>();
        private final List<String> listDisallowed = new ArrayList<>();
        private final List<InetAddress> listDns = new ArrayList<>();
        /**
         * The active network at build time; a change of network type between two builders makes
         * them unequal, and a missing network makes every comparison unequal.
         */
        private final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        private boolean isMetered;
        private int mtu;

        private Builder() {
            super();
        }

        @NonNull
        @Override
        public VpnService.Builder setMetered(boolean isMetered) {
            this.isMetered = isMetered;
            super.setMetered(isMetered);
            return this;
        }

        @NonNull
        @Override
        public VpnService.Builder setMtu(int mtu) {
            this.mtu = mtu;
            super.setMtu(mtu);
            return this;
        }

        @NonNull
        @Override
        public Builder addAddress(@NonNull String address, int prefixLength) {
            listAddress.add(address + "/" + prefixLength);
            super.addAddress(address, prefixLength);
            return this;
        }

        @NonNull
        @Override
        public Builder addRoute(@NonNull String address, int prefixLength) {
            listRoute.add(address + "/" + prefixLength);
            super.addRoute(address, prefixLength);
            return this;
        }

        @NonNull
        @Override
        public Builder addRoute(@NonNull InetAddress address, int prefixLength) {
            listRoute.add(address.getHostAddress() + "/" + prefixLength);
            super.addRoute(address, prefixLength);
            return this;
        }

        @NonNull
        @Override
        public Builder addDnsServer(@NonNull InetAddress address) {
            listDns.add(address);
            super.addDnsServer(address);
            return this;
        }

        @NonNull
        @Override
        public Builder addDisallowedApplication(@NonNull String packageName) throws PackageManager.NameNotFoundException {
            listDisallowed.add(packageName);
            super.addDisallowedApplication(packageName);
            return this;
        }

        /**
         * Compares network type, metered flag, MTU, then the sizes and members of the address,
         * route, DNS and excluded-app lists, ignoring order. For example, the same addresses and
         * routes but DNS servers A,B against A,C pass the size check, fail the contains test and
         * give false, so reload re-establishes.
         */
        @Override
        public boolean equals(Object obj) {
            Builder other = (Builder) obj;

            if (other == null)
                return false;

            // A null network on either side returns false, so reload then always builds a new
            // tunnel.
            if (this.networkInfo == null || other.networkInfo == null ||
                    this.networkInfo.getType() != other.networkInfo.getType() ||
                    this.isMetered != other.isMetered ||
                    this.mtu != other.mtu ||
                    this.listAddress.size() != other.listAddress.size() ||
                    this.listRoute.size() != other.listRoute.size() ||
                    this.listDns.size() != other.listDns.size() ||
                    this.listDisallowed.size() != other.listDisallowed.size())
                return false;

            for (String route : listAddress)
                if (!other.listAddress.contains(route))
                    return false;

            for (String route : listRoute)
                if (!other.listRoute.contains(route))
                    return false;

            for (InetAddress dns : listDns)
                if (!other.listDns.contains(dns))
                    return false;

            for (String pkg : listDisallowed)
                if (!other.listDisallowed.contains(pkg))
                    return false;

            return true;
        }
    }
}
