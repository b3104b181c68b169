package com.bellabex.gamedns.ping;

import android.content.Context;
import android.os.Handler;

import com.bellabex.gamedns.PingUtility.Ping;
import com.bellabex.gamedns.PingUtility.PingStats;
import com.bellabex.gamedns.activity.ActivityServers;

import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speed test: pings every address of each item the given number of times on a pool of threads,
 * sets min/avg/max (or the time-out error -1 when nothing answered) and reports each item, then
 * done, on the main thread. Called on the main thread.
 */
public class PingController {

    public interface TerminalListener {
        void update(ActivityServers.DNSItem item);

        void done();
    }

    private static final int TIMEOUT = 1000;

    private final Handler handler;
    private final TerminalListener listener;
    private ExecutorService executor;
    private int poolSize = 1;
    private int pending = 0;
    private volatile boolean cancelled = false;

    public PingController(Context context, TerminalListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = Math.max(1, poolSize);
    }

    public void ping(final ActivityServers.DNSItem item, String amount) {
        if (executor == null) {
            cancelled = false;
            executor = Executors.newFixedThreadPool(poolSize);
        }
        final int times = Integer.parseInt(amount);
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PingStats pingStats = new PingStats();
                for (String address : item.getDNS()) {
                    try {
                        for (int i = 0; i < times && !cancelled; i++)
                            pingStats.add(Ping.onAddress(address).setTimeOutMillis(TIMEOUT).doPing());
                    } catch (UnknownHostException ignored) {
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(item, pingStats);
                    }
                });
            }
        });
    }

    private void finish(ActivityServers.DNSItem item, PingStats pingStats) {
        item.speedTest = false;
        if (pingStats.getReceived() > 0) {
            item.setMin(pingStats.getMin());
            item.setAvg(pingStats.getAvg());
            item.setMax(pingStats.getMax());
        } else if (!cancelled)
            item.setError(-1);
        listener.update(item);

        if (--pending == 0) {
            executor.shutdown();
            executor = null;
            listener.done();
        }
    }

    /**
     * Pings still to be sent are dropped; the items end without time and done follows.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isRunning() {
        return pending > 0;
    }
}
