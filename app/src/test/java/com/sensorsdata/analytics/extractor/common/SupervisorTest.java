/*
 * Tests that Supervisor keeps building and running new executors from its supplier until one run
 * calls doneStop or the supervisor is stopped. Each executor's body reads how many executors exist
 * so far, which lets one supplier make each run behave differently. The first test also checks the
 * restart pause through elapsed time. The second ends restarts from inside a run, as LogAgent
 * does.
 */
package com.sensorsdata.analytics.extractor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class SupervisorTest {

    /**
     * Executor whose run hands itself to a supplied body, so a test can call doneStop or throw
     * from inside the run; exit and cleanUp do nothing.
     */
    private static class TestExecutor extends Executor {
        private final Consumer<TestExecutor> body;

        TestExecutor(Consumer<TestExecutor> body) {
            this.body = body;
        }

        @Override
        public void run() {
            body.accept(this);
        }

        @Override
        public void exit() {
        }

        @Override
        public void cleanUp() {
        }
    }

    @Test
    void restartsFailedRunsAfterPauseUntilOneStops() {
        List<Executor> created = new ArrayList<>();
        Supervisor supervisor = new Supervisor(() -> {
            TestExecutor executor = new TestExecutor(e -> {
                // The supplier adds each executor to the list before it runs, so this count is 1
                // on the first run, 2 on the second and 3 on the third.
                if (created.size() == 2) {
                    throw new IllegalStateException("run failed");
                }
                if (created.size() == 3) {
                    e.doneStop();
                }
            });
            created.add(executor);
            return executor;
        });
        // With two restarts between three runs, a 200 ms pause adds up to at least 400 ms.
        supervisor.restartPauseMillis = 200;

        long start = System.currentTimeMillis();
        supervisor.run();

        // first run returns without doneStop, the second throws, the third stops
        assertEquals(3, created.size());
        // Two pauses of 200 ms each come before the third run, so at least 400 ms must have
        // passed.
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    /** As LogAgent does on an ExitException: stopSupervisor, then end without doneStop. */
    @Test
    void stopSupervisorEndsRestarts() {
        List<Executor> created = new ArrayList<>();
        // A one-element array lets the lambda reach the supervisor, which is not yet assigned when
        // the lambda is created.
        Supervisor[] supervisor = new Supervisor[1];
        supervisor[0] = new Supervisor(() -> {
            TestExecutor executor = new TestExecutor(e -> supervisor[0].stopSupervisor());
            created.add(executor);
            return executor;
        });
        supervisor[0].run();

        // Only one executor was created, so stopSupervisor alone ended the loop, without doneStop.
        assertEquals(1, created.size());
    }
}
