package com.bellabex.gamedns.PingUtility;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Pings one address with InetAddress.isReachable: an ICMP echo where the process may send one,
 * otherwise a TCP connection to the echo port. The time taken is measured around that call.
 */
public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /**
     * One ping on the calling thread. A failure to send counts as no answer.
     */
    public PingResult doPing() throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(address);
        long start = System.nanoTime();
        boolean reachable;
        try {
            reachable = inetAddress.isReachable(timeOutMillis);
        } catch (IOException e) {
            reachable = false;
        }
        return new PingResult(reachable, (System.nanoTime() - start) / 1000000f);
    }

    /**
     * Pings the set number of times on a new thread; every result and then the statistics are
     * handed to the listener on the main thread.
     */
    public Ping doPing(final PingListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PingStats pingStats = new PingStats();
                try {
                    for (int i = 0; i < times; i++) {
                        final PingResult pingResult = doPing();
                        pingStats.add(pingResult);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(pingResult);
                            }
                        });
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(pingStats);
                    }
                });
            }
        }).start();
        return this;
    }
}
