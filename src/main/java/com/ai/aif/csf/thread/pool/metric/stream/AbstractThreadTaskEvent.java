/*
 * Base event that carries a task's execute context and its pool's metrics, and reports the pool
 * key name taken from those metrics. The fields are mutable, so one instance can be reused by
 * resetting both values before each use.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;

public abstract class AbstractThreadTaskEvent implements ThreadTaskEvent {

    private ThreadPoolMetrics threadPoolMetrics;
    private ThreadExecuteContext executeContext;

    public AbstractThreadTaskEvent(ThreadExecuteContext executeContext, ThreadPoolMetrics threadPoolMetrics) {
        this.executeContext = executeContext;
        this.threadPoolMetrics = threadPoolMetrics;
    }

    /**
     * Both fields are replaced together, so a reused event never pairs one task's context with
     * another pool's metrics.
     */
    public void setContextAndMetrics(ThreadExecuteContext executeContext, ThreadPoolMetrics threadPoolMetrics) {
        this.executeContext = executeContext;
        this.threadPoolMetrics = threadPoolMetrics;
    }

    @Override
    public String threadPoolKey() {
        // Reads the key from the current metrics on every call and throws NullPointerException if
        // the metrics are null.
        return threadPoolMetrics.threadPoolKey().name();
    }

    @Override
    public ThreadExecuteContext context() {
        return executeContext;
    }

    @Override
    public ThreadPoolMetrics threadPoolMetrics() {
        return threadPoolMetrics;
    }

}
