/*
 * Start-of-task event with no behaviour beyond the base class; the per-thread factory caches this
 * type for start events.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;

public class ThreadTaskEventStart extends AbstractThreadTaskEvent {

    public ThreadTaskEventStart(ThreadExecuteContext context, ThreadPoolMetrics threadPoolMetrics) {
        super(context, threadPoolMetrics);
    }

}
