/*
 * Turns task start and finish calls on each thread into events and forwards each one to the
 * pool-level event stream chosen by the event's pool metrics. Each thread gets its own instance
 * through a thread-local, with one RxJava publish subject for start events and one for finish
 * events. The constructor subscribes both subjects before any event is emitted; shutdown then
 * completes them, and a completed publish subject no longer passes events on.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadTaskMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;
import rx.observers.Subscribers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class ThreadTaskEventStream {
    /**
     * 日志
     */
    private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadTaskEventStream.class);
    private final Subject<ThreadTaskEventStart, ThreadTaskEventStart> writeOnlyTaskStartSubject;
    private final Subject<ThreadTaskEventFinish, ThreadTaskEventFinish> writeOnlyTaskFinishSubject = PublishSubject.create();

    /**
     * Created lazily on the first getInstance call on each thread, so each thread writes only to
     * its own subjects.
     */
    private static final ThreadLocal<ThreadTaskEventStream> THREAD_STREAM = new ThreadLocal<ThreadTaskEventStream>() {
        @Override
        protected ThreadTaskEventStream initialValue() {
            return new ThreadTaskEventStream(Thread.currentThread());
        }
    };

    /**
     * Shared by both subjects: each event is sent to the stream that ThreadPoolEventStreamFactory
     * returns for its pool metrics.
     */
    private static final Action1<ThreadTaskEvent> WRITE_TASK_EVENT_TO_SHARDED_STREAMS = new Action1<ThreadTaskEvent>() {
        @Override
        public void call(ThreadTaskEvent taskEvent) {
            ThreadPoolEventStream stream = ThreadPoolEventStreamFactory.getStream(taskEvent.threadPoolMetrics());
            stream.write(taskEvent);
        }
    };

    ThreadTaskEventStream(Thread thread){
        this.writeOnlyTaskStartSubject = PublishSubject.create();
        // A publish subject delivers only to current subscribers, so subscribing here keeps events
        // from being dropped. The empty subscriber just keeps the chain running, and an error ends
        // the chain after being logged at debug level only.
        this.writeOnlyTaskFinishSubject
                .onBackpressureBuffer()
                .doOnNext(WRITE_TASK_EVENT_TO_SHARDED_STREAMS)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug("发射任务完成事件失败!",t);
                        }
                    }
                })
                .unsafeSubscribe(Subscribers.<ThreadTaskEventFinish>empty());

        this.writeOnlyTaskStartSubject
                .onBackpressureBuffer()
                .doOnNext(WRITE_TASK_EVENT_TO_SHARDED_STREAMS)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug("发射任务开始事件失败!",t);
                        }
                    }
                })
                .unsafeSubscribe(Subscribers.<ThreadTaskEventStart>empty());
    }

    public static ThreadTaskEventStream getInstance() {
        return THREAD_STREAM.get();
    }

    /**
     * 停止事件流
     */
    public void shutdown(){
        writeOnlyTaskFinishSubject.onCompleted();
        writeOnlyTaskStartSubject.onCompleted();
    }

    public void executionStart(ThreadExecuteContext executeContext, ThreadTaskMetrics taskMetrics, ThreadPoolMetrics threadPoolMetrics) {
        // The event is built from the context and pool metrics and passed to the pool stream
        // synchronously on the calling thread.
        writeOnlyTaskStartSubject.onNext(ThreadTaskEventFactory.getStartEvent(executeContext,threadPoolMetrics));
    }

    public void executionDone(ThreadExecuteContext executeContext, ThreadTaskMetrics taskMetrics, ThreadPoolMetrics threadPoolMetrics) {
        writeOnlyTaskFinishSubject.onNext(ThreadTaskEventFactory.getFinishEvent(executeContext,threadPoolMetrics));
    }
}
