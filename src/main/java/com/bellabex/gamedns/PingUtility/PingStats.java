/*
 * Accumulates answered pings one at a time, keeping running min, max and sum; the average is
 * derived on request.
 */
package com.bellabex.gamedns.PingUtility;

/**
 * Minimum, average and maximum time of the answered pings, in milliseconds.
 */
public class PingStats {
    private int received = 0;
    private float min = 0, max = 0, total = 0;

    public void add(PingResult pingResult) {
        if (!pingResult.isReachable())
            return;
        float time = pingResult.getTimeTaken();
        // The first answered ping sets both min and max. For example, times 12 then 8 give min 8,
        // max 12 and avg 10.
        if (received == 0 || time < min) min = time;
        if (received == 0 || time > max) max = time;
        total += time;
        received++;
    }

    public int getReceived() {
        return received;
    }

    public float getMin() {
        return min;
    }

    public float getAvg() {
        return received == 0 ? 0 : total / received;
    }

    public float getMax() {
        return max;
    }
}
