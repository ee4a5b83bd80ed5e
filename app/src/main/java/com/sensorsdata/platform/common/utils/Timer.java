package com.sensorsdata.platform.common.utils;

/**
 * Interval timer: isTimeout is true once the interval (in seconds) has passed since construction or
 * the last reset.
 */
public class Timer {
    private final long intervalMs;
    private long startTime = System.currentTimeMillis();

    public Timer(long intervalSec) {
        this.intervalMs = intervalSec * 1000L;
    }

    public boolean isTimeout() {
        return elapsedMillisecond() >= intervalMs;
    }

    public void reset() {
        startTime = System.currentTimeMillis();
    }

    public long elapsedMillisecond() {
        return System.currentTimeMillis() - startTime;
    }

    public static void sleepSec(long seconds) {
        sleepMillisecond(seconds * 1000L);
    }

    /**
     * An interrupt ends the sleep early and leaves the thread's interrupt flag set.
     */
    public static void sleepMillisecond(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
