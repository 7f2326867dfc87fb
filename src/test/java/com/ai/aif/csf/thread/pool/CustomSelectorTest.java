package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs in its own JVM with csf.config=csf-selector.properties, whose selectImpl is CustomerSelector.
 */
public class CustomSelectorTest {

    /** Selects by the busi parameter customer; a pool matches when the customer starts with its expression. */
    public static class CustomerSelector extends ThreadPoolKeySelector.AbstractThreadPoolKeySelector {
        /**
         * The key is read from the busi parameters only; the region in the sys parameters plays no
         * part here.
         */
        @Override
        public String select(String serviceCode, Map busiParam, Map sysParam) {
            return (String) busiParam.get("customer");
        }

        @Override
        public ThreadPoolKeySelector.ExpressionFunc provideFunc() {
            return new ThreadPoolKeySelector.ExpressionFunc() {
                @Override
                public boolean match(String input, String expression) {
                    // input is the key from select and expression the pool's configured
                    // expression, so "vip-42" takes the first pool whose expression it starts
                    // with.
                    return input.startsWith(expression);
                }
            };
        }
    }

    @Test
    public void configuredSelectorRoutesByExpression() throws Exception {
        MuiltThreadPool pool = MuiltThreadPool.Factory.newPool();
        // A null region leaves the pool choice to the configured selector alone.
        TestTask task = new TestTask(null, false);
        task.busi.put("customer", "vip-42");
        Map result = pool.submit(task).get(5, TimeUnit.SECONDS);
        // The pool is chosen by the customer's prefix: threads named grpvip# belong to the pool
        // vip.
        assertTrue(TestTask.thread(result).getName().startsWith("grpvip#"));
        pool.shutdown(5, TimeUnit.SECONDS);
    }
}
