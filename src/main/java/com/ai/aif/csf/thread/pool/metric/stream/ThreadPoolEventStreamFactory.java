/*
 * Keeps one shared event stream per pool key name in a static map and creates it on first request.
 * Later requests with the same name get that stream, even if they pass a different metrics object.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolEventStreamFactory {
    private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolEventStreamFactory.class);
    private final static ConcurrentMap<String, ThreadPoolEventStream> STREAMS
            = new ConcurrentHashMap<String, ThreadPoolEventStream>();

    public static ThreadPoolEventStream getStream(ThreadPoolMetrics threadPoolMetrics) {
        String metricKey = threadPoolMetrics.threadPoolKey().name();
        ThreadPoolEventStream stream = STREAMS.get(metricKey);
        // The fast path reads without locking. The class lock and the second lookup mean only one
        // default stream is constructed per name when threads race.
        if (stream == null) {
            synchronized (ThreadPoolEventStreamFactory.class) {
                stream = STREAMS.get(metricKey);
                if (stream == null) {
                    STREAMS.putIfAbsent(metricKey, new ThreadPoolEventStreamDefault(threadPoolMetrics));
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("成功创建线程池{}指标输出事件流", metricKey);
                    }
                    // Reads back from the map instead of keeping the new instance, so the caller
                    // gets whatever stream is stored under the name.
                    stream = STREAMS.get(metricKey);
                }
            }
        }
        return stream;
    }

    private ThreadPoolEventStreamFactory() {

    }
}
