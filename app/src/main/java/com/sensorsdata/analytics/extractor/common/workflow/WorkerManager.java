package com.sensorsdata.analytics.extractor.common.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each added worker on its own thread, step after step, while the running flag is true and
 * no worker has failed. The first failure stops all workers and is kept for
 * {@link #getWorkerException()}.
 */
public class WorkerManager {
    private static final Logger logger = LoggerFactory.getLogger(WorkerManager.class);

    private final AtomicBoolean running;
    private final AtomicBoolean working = new AtomicBoolean(true);
    private final List<Worker<?, ?>> workers = new ArrayList<>();
    private volatile Exception workerException;

    public WorkerManager(AtomicBoolean running) {
        this.running = running;
    }

    public void addWorker(Worker<?, ?> worker) {
        worker.manager = this;
        workers.add(worker);
    }

    /**
     * Returns when every worker thread has ended.
     */
    public void work() throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < workers.size(); i++) {
            Worker<?, ?> worker = workers.get(i);
            Thread thread = new Thread(() -> runWorker(worker), "worker-" + i);
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }

    boolean isWorking() {
        return working.get() && running.get();
    }

    private void runWorker(Worker<?, ?> worker) {
        try {
            while (isWorking()) {
                worker.work();
                worker.checkAfterWork();
            }
        } catch (Throwable e) {
            synchronized (this) {
                if (workerException == null) {
                    workerException = e instanceof Exception ? (Exception) e : new Exception(e);
                }
            }
            logger.warn("Worker {} failed, stop all workers.", Thread.currentThread().getName(), e);
        } finally {
            working.set(false);
        }
    }

    public Exception getWorkerException() {
        return workerException;
    }
}
