/*
 * Checks how ExpressionChainImpl turns an input into a pool key from the server's thread pool
 * configuration. With no match function, a blank input yields "default" and any other input comes
 * back unchanged. With a prefix-matching function, the input maps to the pool whose expression it
 * starts with, and a repeated input is answered without calling the function again.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertEquals;

import com.ai.aif.csf.common.config.ServerConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExpressionChainImplTest {

    @Test
    public void blankOrUnmatchedInputAndMissingFunc() throws Exception {
        ThreadPoolKeySelector.ExpressionChainImpl noFunc = new ThreadPoolKeySelector.ExpressionChainImpl(
                ServerConfig.getInstance().getThreadPoolsInfo(), null);
        // A blank input, here a single space, must give the default key even with no function set.
        assertEquals("default", noFunc.match(" "));
        assertEquals("gz-1", noFunc.match("gz-1"));
    }

    @Test
    public void matchIsFoundByExpressionAndCached() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        ThreadPoolKeySelector.ExpressionChainImpl chain = new ThreadPoolKeySelector.ExpressionChainImpl(
                ServerConfig.getInstance().getThreadPoolsInfo(), new ThreadPoolKeySelector.ExpressionFunc() {
                    @Override
                    public boolean match(String input, String expression) {
                        calls.incrementAndGet();
                        return input.startsWith(expression);
                    }
                });
        assertEquals("gz", chain.match("gz-1"));
        // The call count is taken after the first lookup; an equal count after the second shows
        // that the second answer came from a cache.
        int firstCalls = calls.get();
        assertEquals("gz", chain.match("gz-1"));
        assertEquals(firstCalls, calls.get());

        // sz-1 is expected back as its own key, just as the unmatched input was without a
        // function.
        assertEquals("sz-1", chain.match("sz-1"));
    }
}
