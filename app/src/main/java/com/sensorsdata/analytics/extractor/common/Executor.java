package com.sensorsdata.analytics.extractor.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Executor thread is much like a {@link Runnable},
 * except that after {@link #stop()} was called,
 * if the thread is in the middle of some blocking operation,
 * {@link #exit()} can be called asynchronously
 * to unblocking the thread, and local resource(file opened etc.) can be cleanup in {@link #cleanUp()}.
 */
public abstract class Executor implements Runnable {

    /**
     * Starts true, so a new executor counts as running; stop() only clears this flag and does not
     * interrupt a blocked thread.
     */
    protected AtomicBoolean executorRunning = new AtomicBoolean(true);
    protected AtomicBoolean executorIsStopped = new AtomicBoolean(false);

    public void stop() {
        executorRunning.set(false);
    }

    public boolean isStopped() {
        return executorIsStopped.get();
    }

    /**
     * Marks that the executor has actually finished; stop() alone never sets this flag.
     */
    public void doneStop() {
        executorIsStopped.set(true);
    }

    public abstract void exit();

    public abstract void cleanUp();

    public boolean isExecutorRunning() {
        return executorRunning.get();
    }
}
