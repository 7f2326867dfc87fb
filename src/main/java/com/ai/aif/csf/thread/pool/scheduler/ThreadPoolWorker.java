/*
 * Adapts a thread pool's executor into an RxJava Scheduler.Worker that supports immediate
 * scheduling only. Each action is wrapped, registered in the worker's composite subscription and
 * submitted to the executor. It is then tied to its Future through a subscription that also takes
 * shouldInterruptThread. Unsubscribing the worker unsubscribes every action still registered.
 */
package com.ai.aif.csf.thread.pool.scheduler;

import com.ai.aif.csf.thread.pool.WorkThreadPool;
import com.ai.aif.csf.thread.pool.metric.scheduler.SelfMetricsWorker;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * 在线程池的线程上执行Rx调度任务
 */
public class ThreadPoolWorker extends Scheduler.Worker {
    private final WorkThreadPool threadPool;
    private final Func0<Boolean> shouldInterruptThread;
    private final CompositeSubscription subscription = new CompositeSubscription();

    public ThreadPoolWorker(WorkThreadPool threadPool, Func0<Boolean> shouldInterruptThread) {
        this.threadPool = threadPool;
        this.shouldInterruptThread = shouldInterruptThread;
    }

    public WorkThreadPool threadPool() {
        return threadPool;
    }

    @Override
    public void unsubscribe() {
        subscription.unsubscribe();
    }

    @Override
    public boolean isUnsubscribed() {
        return subscription.isUnsubscribed();
    }

    @Override
    public Subscription schedule(Action0 action) {
        // Once the worker is unsubscribed, nothing is submitted; the caller gets a subscription
        // that is already unsubscribed.
        if (subscription.isUnsubscribed()) {
            return Subscriptions.unsubscribed();
        }
        final ScheduledAction sa = new ScheduledAction(new ThreadPoolWorkerWrapper.SchedulerActionWrapper(action));

        // Adding the action to the composite lets a worker unsubscribe reach it. addParent lets
        // the action remove itself from the composite when it ends, so finished actions do not
        // accumulate.
        subscription.add(sa);
        sa.addParent(subscription);
        Future<?> f = threadPool.getExecutor().submit(sa);
        // The future only exists after submit, so the interrupt link is attached after the action
        // may already have started.
        sa.add(new SelfMetricsWorker.SupportInterruptSubscription(f, shouldInterruptThread));
        return sa;
    }

    @Override
    public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
        throw new IllegalStateException("此类调度器暂时不支持延时调度");
    }
}
