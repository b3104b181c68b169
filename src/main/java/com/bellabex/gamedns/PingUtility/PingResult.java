/*
 * Outcome of one ping, fixed when the package-private constructor runs: whether the address
 * answered, and the elapsed time.
 */
package com.bellabex.gamedns.PingUtility;

public class PingResult {
    private final boolean reachable;
    private final float timeTaken;

    PingResult(boolean reachable, float timeTaken) {
        this.reachable = reachable;
        this.timeTaken = timeTaken;
    }

    public boolean isReachable() {
        return reachable;
    }

    /**
     * In milliseconds.
     */
    public float getTimeTaken() {
        return timeTaken;
    }
}
