/*
 * Contract for a sink that accepts thread task events and can be closed.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

public interface ThreadPoolEventStream {

    void write(ThreadTaskEvent threadTaskEvent);

    void close();
}
