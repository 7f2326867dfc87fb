/*
 * Checks the values ThreadPoolProperties gives for a pool key. A pool with nothing set falls back
 * to twice the CPU count for both pool sizes, 10 for both the queue and the rejection threshold,
 * metrics off with 5 s windows, and the thread name grp followed by the pool name. The pool odd
 * must drop its bad core size, raise its window to 2 s, and take its rejection threshold from its
 * queue.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;

import org.junit.Test;

public class ThreadPoolPropertiesTest {
    private static final int CPU_TWICE = Runtime.getRuntime().availableProcessors() * 2;

    @Test
    public void unsetPropertiesTakeTheDefaults() throws Exception {
        ThreadPoolProperties bare = ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("bare"));
        assertEquals(CPU_TWICE, bare.corePoolSize());
        assertEquals(CPU_TWICE, bare.maximumPoolSize());
        assertEquals(10, bare.queueSize());
        assertEquals(10, bare.queueSizeRejectionThreshold());
        assertFalse(bare.metricsEnabled());
        assertEquals(5, bare.metricsWindowSeconds());
        assertEquals("grpbare", bare.threadName());
    }

    @Test
    public void badNumberFallsBackWindowIsNeverUnderTwoSecondsRejectFollowsQueue() throws Exception {
        ThreadPoolProperties odd = ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("odd"));
        assertEquals(CPU_TWICE, odd.corePoolSize());
        assertEquals(3, odd.queueSizeRejectionThreshold());
        assertEquals(2, odd.metricsWindowSeconds());
    }
}
