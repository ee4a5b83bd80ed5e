/*
 * Tests WorkerManager driving chained Worker stages that share one running flag. Each Worker is
 * built with the stage before it, and output() passes a unit to the next stage. The first test
 * runs reader, processor and sender stages until the sender clears the flag, then checks the order
 * of what was sent. The second test makes the last stage throw and checks that the manager stops
 * and reports that exact exception.
 */
package com.sensorsdata.analytics.extractor.common.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class WorkerManagerTest {

    /** Reader, processor and sender stages as LogAgent builds them; more units than a queue holds. */
    @Test
    void threeStagePipelineKeepsOrderUntilStopped() throws Exception {
        // Integers from 0 up to three full queues, so the reader has to wait for the stages after
        // it to drain.
        List<Integer> input = IntStream.range(0, 3 * Worker.QUEUE_CAPACITY).boxed().collect(Collectors.toList());
        List<String> sent = new ArrayList<>();
        AtomicBoolean running = new AtomicBoolean(true);

        // A first stage has no upstream worker, so it overrides the no-argument work() and makes
        // units itself.
        Worker<Object, Integer> reader = new Worker<Object, Integer>(null) {
            private final Iterator<Integer> it = input.iterator();

            @Override
            public void work() throws Exception {
                // Once the input is used up, work() outputs nothing, so the run ends only when the
                // flag is cleared.
                if (it.hasNext()) {
                    output(it.next());
                }
            }
        };
        Worker<Integer, String> processor = new Worker<Integer, String>(reader) {
            @Override
            public void work(Integer unit) throws Exception {
                // Only even units go on, so for input 0..5 the sender gets r0, r2 and r4.
                if (unit % 2 == 0) {
                    output("r" + unit);
                }
            }
        };
        Worker<String, String> sender = new Worker<String, String>(processor) {
            {
                // The last stage has no next stage, so its output queue is cleared in an instance
                // initializer.
                outputQueue = null;
            }

            @Override
            public void work(String unit) {
                sent.add(unit);
            }

            @Override
            public void checkAfterWork() {
                // The run ends when half the input has been sent, which equals the number of even
                // units when the input size is even.
                if (sent.size() == input.size() / 2) {
                    running.set(false);
                }
            }
        };

        WorkerManager manager = new WorkerManager(running);
        manager.addWorker(reader);
        manager.addWorker(processor);
        manager.addWorker(sender);
        manager.work();

        assertNull(manager.getWorkerException());
        // Sent units must match the evens in input order, so no stage reordered or dropped any
        // unit.
        assertEquals(input.stream().filter(i -> i % 2 == 0).map(i -> "r" + i).collect(Collectors.toList()), sent);
    }

    /**
     * A failing last stage stops the others, also a first stage blocked on its full queue, and
     * leaves the executor's flag alone.
     */
    @Test
    void failingWorkerStopsAllAndReportsItsException() throws Exception {
        AtomicBoolean running = new AtomicBoolean(true);
        Exception failure = new Exception("Send to remote failed");
        // The reader outputs 0, 1, 2 and so on without end, so it fills its queue and blocks until
        // the manager stops it.
        Worker<Object, Integer> reader = new Worker<Object, Integer>(null) {
            private int next;

            @Override
            public void work() throws Exception {
                output(next++);
            }
        };
        Worker<Integer, Integer> sender = new Worker<Integer, Integer>(reader) {
            @Override
            public void work(Integer unit) throws Exception {
                // The sleep slows the consumer so the reader's queue is full by the time the
                // failure comes.
                Thread.sleep(1);
                // Unit 5 is the sixth unit the sender takes.
                if (unit == 5) {
                    throw failure;
                }
            }
        };
        WorkerManager manager = new WorkerManager(running);
        manager.addWorker(reader);
        manager.addWorker(sender);
        manager.work();

        // The manager must keep the very exception the worker threw.
        assertSame(failure, manager.getWorkerException());
        // The shared flag stays true; ending the run after a failure is left to the caller.
        assertTrue(running.get());
    }
}
