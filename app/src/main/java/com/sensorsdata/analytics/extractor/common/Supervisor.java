package com.sensorsdata.analytics.extractor.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs executors from the factory one after another: an executor whose run ends without having
 * marked itself stopped ({@link Executor#doneStop()}) is replaced by a new one after a pause, until
 * {@link #stopSupervisor()} is called. A shutdown hook stops the running executor and waits for it,
 * so a killed process still saves its state.
 */
public class Supervisor {
    private static final Logger logger = LoggerFactory.getLogger(Supervisor.class);
    // 退出时等待执行器结束的最长时间
    private static final long EXIT_WAIT_MILLIS = 30 * 1000L;
    // 退出时先等执行器自行结束的时间，之后才调用 exit()
    private static final long STOP_WAIT_MILLIS = 10 * 1000L;

    // 执行器异常结束后，重启前的等待时间
    long restartPauseMillis = 10 * 1000L;
    private final ExecutorFactory executorFactory;
    private volatile boolean running = true;
    private volatile Executor executor;
    private volatile Thread executorThread;

    public Supervisor(ExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }

    public void run() {
        Thread shutdownHook = new Thread(this::shutdown, "supervisor-shutdown-hook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        while (running) {
            Executor current = executorFactory.getInstance();
            Thread thread = new Thread(current, "executor");
            thread.setUncaughtExceptionHandler((t, e) -> logger.error("Executor failed with exception.", e));
            executor = current;
            executorThread = thread;
            thread.start();
            joinQuietly(thread);
            if (current.isStopped()) {
                logger.info("Executor stopped.");
                break;
            }
            if (!running) {
                logger.info("Executor ended and supervisor is stopped, will not restart.");
                break;
            }
            logger.warn("Executor ended unexpectedly, restart in {} ms.", restartPauseMillis);
            synchronized (this) {
                if (running) {
                    try {
                        wait(restartPauseMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down and the hook runs.
        }
    }

    /**
     * Ends the restarts; the running executor is left to finish by itself.
     */
    public synchronized void stopSupervisor() {
        running = false;
        notifyAll();
    }

    private void shutdown() {
        stopSupervisor();
        Executor current = executor;
        Thread thread = executorThread;
        if (current == null || current.isStopped()) {
            return;
        }
        logger.info("Shutting down, stop executor.");
        current.stop();
        // A run that ends by itself still flushes and saves its state; exit() only unblocks one
        // that does not end within the wait (exit() releases what the run still uses).
        if (!awaitEnd(thread, STOP_WAIT_MILLIS)) {
            current.exit();
            awaitEnd(thread, EXIT_WAIT_MILLIS);
        }
    }

    /**
     * True when the thread ended. The executor thread may itself be the one calling System.exit,
     * waiting for this hook.
     */
    private static boolean awaitEnd(Thread thread, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (thread.isAlive() && !isExiting(thread) && System.currentTimeMillis() < deadline) {
            try {
                thread.join(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !thread.isAlive();
    }

    private static boolean isExiting(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            if ("java.lang.Shutdown".equals(element.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static void joinQuietly(Thread thread) {
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
                // keep waiting: the executor decides when it ends
            }
        }
    }
}
