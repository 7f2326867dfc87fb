/*
 * Checks how a limit string of the form fraction[,type] becomes a strategy for a given maximum
 * pool size. The volume is that fraction of the size: 0.5 of 5 gives 3 and 0.5 of 4 gives 2. HALF
 * selects the half strategy, while fast and an unknown type such as slow both give the fast one.
 * Blank or malformed text gives no limit.
 */
package com.ai.aif.csf.thread.pool.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConcurrentLimitStrategyFactoryTest {

    @Test
    public void percentOfMaximumPoolSizeWithOptionalType() {
        ConcurrentLimitStrategy strategy = ConcurrentLimitStrategyFactory.create("key", " 0.5 ", 5);
        assertTrue(strategy instanceof FastLimitStrategy);
        assertEquals(3, strategy.volume());
        // For an 8000 ms input the fast strategy waits 100 ms, while the half strategy below waits
        // half of it, 4000 ms.
        assertEquals(100L, ((AbstractLimitStrategy) strategy).getWaitTime(8000L));

        strategy = ConcurrentLimitStrategyFactory.create("key", "0.5,HALF", 4);
        assertTrue(strategy instanceof HalfLimitStrategy);
        assertEquals(2, strategy.volume());
        assertEquals(4000L, ((AbstractLimitStrategy) strategy).getWaitTime(8000L));

        assertTrue(ConcurrentLimitStrategyFactory.create("key", "0.5,fast", 4) instanceof FastLimitStrategy);
        assertTrue(ConcurrentLimitStrategyFactory.create("key", "0.5,slow", 4) instanceof FastLimitStrategy);
    }

    @Test
    public void blankOrMalformedMeansNoLimit() {
        assertTrue(ConcurrentLimitStrategyFactory.create("key", " ", 4) instanceof NothingLimitStrategy);
        // A type written before the number counts as malformed rather than as the parts in reverse
        // order.
        assertTrue(ConcurrentLimitStrategyFactory.create("key", "half,0.5", 4) instanceof NothingLimitStrategy);
    }
}
