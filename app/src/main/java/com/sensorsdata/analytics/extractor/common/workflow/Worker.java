package com.sensorsdata.analytics.extractor.common.workflow;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One stage of a pipeline run by {@link WorkerManager}, on its own thread. The first stage (no
 * upstream) produces units in {@link #work()}; every other stage takes the units of its upstream
 * worker's output queue one by one in {@link #work(Object)}. {@link #checkAfterWork()} runs after
 * each step, also when no unit came.
 *
 * @param <I> unit taken from the upstream worker
 * @param <O> unit handed to the downstream worker
 */
public abstract class Worker<I, O> {
    static final int QUEUE_CAPACITY = 1000;
    static final long POLL_MILLIS = 100;

    private final Worker<?, I> upstream;
    WorkerManager manager;
    /**
     * Bounded, so a fast stage waits for a slow one. The last stage sets it to null.
     */
    protected BlockingQueue<O> outputQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    public Worker(Worker<?, I> upstream) {
        this.upstream = upstream;
    }

    /**
     * One step: waits up to {@value #POLL_MILLIS} ms for a unit from the upstream worker and works
     * on it. The first stage overrides this.
     */
    public void work() throws Exception {
        I unit = upstream.outputQueue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
        if (unit != null) {
            work(unit);
        }
    }

    public void work(I unit) throws Exception {
        throw new UnsupportedOperationException("Worker without work(unit)");
    }

    public void checkAfterWork() throws Exception {
    }

    /**
     * Waits while the output queue is full; once the pipeline stops the unit is dropped.
     */
    protected void output(O unit) throws InterruptedException {
        while (!outputQueue.offer(unit, POLL_MILLIS, TimeUnit.MILLISECONDS)) {
            if (!manager.isWorking()) {
                return;
            }
        }
    }
}
