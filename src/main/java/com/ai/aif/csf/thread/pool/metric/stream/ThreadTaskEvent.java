/*
 * Read view of a task event, giving its execute context, pool key name and pool metrics, plus the
 * event types used as metric indexes.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.Metrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;

public interface ThreadTaskEvent {

    ThreadExecuteContext context();

    String threadPoolKey();

    ThreadPoolMetrics threadPoolMetrics();

    public enum EventType implements Metrics.IndexedEnum{
        THREAD_REJECT,
        CONCURRENT_LIMIT_REJECT,
        COMMIT_EXCEPTION,
        COMMITED,
        START_RUN,
        FAILURE,
        TIMEOUT,
        SUCCESS,
        FINISH_RUN;
        @Override
        public int index() {
            return this.ordinal();
        }
    }
}
