package com.sensorsdata.analytics.extractor.filter;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.platform.common.utils.Timer;

/**
 * Holds the calling thread so that at most filterSendingSpeedLimit records pass per second
 * (0 = no limit). It never drops a record.
 */
public class SendingSpeedLimiterFilter implements Configurable {
    private static final long SECOND_MILLIS = 1000;

    private int limit;
    private long windowStart;
    private int countInWindow;

    @Override
    public boolean configure(Configuration configuration) {
        Integer speedLimit = configuration.getFilterSendingSpeedLimit();
        limit = speedLimit == null ? 0 : speedLimit;
        return true;
    }

    /**
     * Counts the record in the current one-second window; when the window is full, waits until it
     * ends. Always false: the record is kept.
     */
    public boolean doFilter(LogEntry entry) {
        if (limit <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - windowStart >= SECOND_MILLIS) {
            windowStart = now;
            countInWindow = 0;
        } else if (countInWindow >= limit) {
            Timer.sleepMillisecond(windowStart + SECOND_MILLIS - now);
            windowStart = System.currentTimeMillis();
            countInWindow = 0;
        }
        countInWindow++;
        return false;
    }
}
