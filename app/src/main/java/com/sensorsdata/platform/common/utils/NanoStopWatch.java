/*
 * Adds up nanoseconds over start/stop pairs into one total until reset.
 */
package com.sensorsdata.platform.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NanoStopWatch {
    private long elapsed = 0;
    private long startTimestamp = System.nanoTime();

    public void reset() {
        elapsed = 0;
    }
    public void start() {
        startTimestamp = System.nanoTime();
    }
    public void stop() {
        // Without a prior start, the span is measured from when the watch was constructed.
        elapsed += System.nanoTime() - startTimestamp;
    }

    public long getElapsed() {
        return elapsed;
    }

    private static final Logger logger = LoggerFactory.getLogger(NanoStopWatch.class);
}
