/*
 * Wraps a ThreadPoolWorker as an RxJava Worker that fails fast. Immediate scheduling is refused
 * with RejectedExecutionException when the pool reports no queue space, and delayed scheduling
 * throws IllegalStateException. Subscription state is delegated to the wrapped worker. The nested
 * SchedulerActionWrapper runs an Action0 through a Callable and turns any exception into a logged
 * RuntimeException.
 */
package com.ai.aif.csf.thread.pool.scheduler;

import com.ai.aif.csf.thread.pool.WorkThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;

public class ThreadPoolWorkerWrapper extends Scheduler.Worker {
    private final WorkThreadPool threadPool;
    private final Scheduler.Worker actualWorker;

    public ThreadPoolWorkerWrapper(final ThreadPoolWorker actualWorker) {
        this.actualWorker = actualWorker;
        // The pool is taken from the wrapped worker, so the capacity check inspects the same pool
        // that will run the action.
        this.threadPool = actualWorker.threadPool();
    }
    @Override
    public void unsubscribe() {
        actualWorker.unsubscribe();
    }

    @Override
    public boolean isUnsubscribed() {
        return actualWorker.isUnsubscribed();
    }

    @Override
    public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
        // Delayed scheduling is not supported; any call to this overload throws, even with a zero
        // delay.
        throw new IllegalStateException("Rx自定义调度器不支持延时调度！");
    }

    @Override
    public Subscription schedule(Action0 action) {
        //判断线程池是否可用，线程池使用忙碌状态进行快速失败
        if(!threadPool.isQueueSpaceAvailable()){
            throw new RejectedExecutionException("线程池队列已满，拒绝请求");
        }

        // This line is reached only after the pool reported free queue space; the actual
        // submission is left to the wrapped worker.
        return actualWorker.schedule(action);
    }

    static class SchedulerActionWrapper implements Action0{
        /**
         * 日志
         */
        private static transient Logger LOGGER = LoggerFactory.getLogger(SchedulerActionWrapper.class);
        private final Action0 actual;
        private final Callable<Void> c;

        public SchedulerActionWrapper(Action0 action) {
            actual = action;
            c = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    actual.call();
                    return null;
                }

            };
        }

        /**
         * Run the action.
         */
        @Override
        public void call() {
            try {
                c.call();
            } catch (Exception e) {
                // Only the message is logged here; the full stack trace travels as the cause of
                // the rethrown exception.
                LOGGER.error("调度任务失败，原因:{}",e.getMessage());
                // Runtime exceptions from the action are wrapped too, so callers always receive
                // this RuntimeException with the original as its cause.
                throw new RuntimeException("任务执行失败！", e);
            }
        }
    }
}
