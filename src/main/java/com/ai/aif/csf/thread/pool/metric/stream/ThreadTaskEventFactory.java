/*
 * Hands out one start event and one finish event per thread and reuses them, refreshing their
 * context and metrics on each request; destroy drops them for the calling thread.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;

public class ThreadTaskEventFactory {

    private static final ThreadLocal<ThreadTaskEventStart> LOCAL_START_EVENT = new ThreadLocal<ThreadTaskEventStart>();
    private static final ThreadLocal<ThreadTaskEventFinish> LOCAL_FINISH_EVENT = new ThreadLocal<ThreadTaskEventFinish>();

    /**
     * The returned event is overwritten by the next call on the same thread, so a caller must
     * finish with it before asking again.
     */
    public static ThreadTaskEventStart getStartEvent(ThreadExecuteContext context, ThreadPoolMetrics threadPoolMetrics) {
        ThreadTaskEventStart event = LOCAL_START_EVENT.get();
        if (event == null) {
            event = new ThreadTaskEventStart(context, threadPoolMetrics);
            LOCAL_START_EVENT.set(event);
        }else{
            event.setContextAndMetrics(context, threadPoolMetrics);
        }
        return event;
    }

    public static ThreadTaskEventFinish getFinishEvent(ThreadExecuteContext context, ThreadPoolMetrics threadPoolMetrics) {
        ThreadTaskEventFinish event = LOCAL_FINISH_EVENT.get();
        if (event == null) {
            event = new ThreadTaskEventFinish(context, threadPoolMetrics);
            LOCAL_FINISH_EVENT.set(event);
        }else{
            event.setContextAndMetrics(context, threadPoolMetrics);
        }
        return event;
    }

    public static void destroy(){
        // Clears only the calling thread's entries; the next request on this thread allocates new
        // events.
        LOCAL_START_EVENT.remove();
        LOCAL_FINISH_EVENT.remove();
    }
}
