/*
 * Tests the metrics path of a pool. Tasks run on the pool grpmetrics, whose event stream sums
 * events into windows. The flush plugin copies each pushed window into the shared PUSHED queue,
 * which the test polls and totals. A second test checks the map that turns summed percentages into
 * averages.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.thread.pool.metric.Metrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum.ItemType;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventFlushPlugin;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventStreamDefault;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent.EventType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MetricsFlushTest {
    /**
     * Static because the test holds no reference to the plugin instance; a blocking queue because
     * the windows are pushed from other threads than the test's.
     */
    private static final BlockingQueue<float[]> PUSHED = new LinkedBlockingQueue<float[]>();

    /** The flush plugin registered under ts.engine=test in META-INF/services: records what the pool grpmetrics pushes. */
    public static class RecordingFlushPlugin implements ThreadPoolEventFlushPlugin {
        @Override
        public void push(String serverName, String ip, String port, String poolName, float[] values,
                         Metrics.IndexedEnum[] eventTypes, Metrics.IndexedEnum[] itemTypes) {
            if ("grpmetrics".equals(poolName)) {
                // Cloned so that what the test reads cannot change if the caller reuses the array.
                PUSHED.add(values.clone());
            }
        }
    }

    @Test
    public void metricsEnabledPoolPushesEachWindowToTheFlushPlugin() throws Exception {
        MuiltThreadPool pool = MuiltThreadPool.Factory.newPool();
        // the first task starts the pool's event stream; events that arrive while a window is being
        // opened are read late, so the counted tasks run in the middle of the next window
        pool.submit(new TestTask("metrics", false)).get(5, TimeUnit.SECONDS);
        // This first window is drained and dropped, and the sleep follows, so its events stay out
        // of the count below.
        assertNotNull("no window pushed", PUSHED.poll(5, TimeUnit.SECONDS));
        Thread.sleep(500);
        pool.submit(new TestTask("metrics", false)).get(5, TimeUnit.SECONDS);
        pool.submit(new TestTask("metrics", false)).get(5, TimeUnit.SECONDS);

        float finished = 0;
        float[] window = null;
        // Windows are summed until two finished runs are seen or a poll waits five seconds with
        // nothing pushed; e.g. windows carrying FINISH_RUN 1 and then 1 stop the loop at 2, and a
        // single window carrying 2 stops it at once.
        while (finished < 2 && (window = PUSHED.poll(5, TimeUnit.SECONDS)) != null) {
            finished += window[EventType.FINISH_RUN.index()];
            // Every window must report THREAD_PERCENT as a fraction no greater than 1.
            assertTrue(window[ItemType.THREAD_PERCENT.index()] <= 1f);
        }
        // window is null only when a poll timed out, so this fails when pushing stopped before two
        // finishes were counted.
        assertNotNull("no window pushed", window);
        // Exactly two, so a window that also counted some other task fails the test.
        assertEquals(2f, finished, 0f);
        pool.shutdown(5, TimeUnit.SECONDS);
        // closing the stream lets the io-metrics threads that pushed the windows end
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (ioMetricsThreadAlive() && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertFalse("io-metrics thread left running", ioMetricsThreadAlive());
    }

    /**
     * True while any live thread has a name starting with io-metrics-.
     */
    private static boolean ioMetricsThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("io-metrics-") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void percentAverageDividesBySampleCount() {
        float[] bucket = new float[EventType.values().length + ItemType.values().length];
        bucket[ItemType.THREAD_PERCENT.index()] = 1.5f;
        bucket[ItemType.QUEUE_PERCENT.index()] = 0.6f;
        // FIXED_ONE_VALUE holds the sample count: 3 samples turn 1.5 into 0.5 and 0.6 into 0.2.
        bucket[ItemType.FIXED_ONE_VALUE.index()] = 3f;
        float[] averaged = ThreadPoolEventStreamDefault.PERCENT_AVERAGE_MAP.call(bucket);
        assertEquals(0.5f, averaged[ItemType.THREAD_PERCENT.index()], 1e-6f);
        assertEquals(0.2f, averaged[ItemType.QUEUE_PERCENT.index()], 1e-6f);

        // With FIXED_ONE_VALUE left at 0 there are no samples, and the bucket must come back
        // unchanged instead of divided by zero.
        float[] empty = new float[bucket.length];
        empty[ItemType.THREAD_PERCENT.index()] = 0.7f;
        // The expected copy is taken before the call, so the comparison still holds if the map
        // works on the array in place.
        assertArrayEquals(empty.clone(), ThreadPoolEventStreamDefault.PERCENT_AVERAGE_MAP.call(empty), 0f);
    }
}
