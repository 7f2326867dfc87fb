/*
 * Runs RxJava actions on a private ThreadPoolExecutor whose threads are named after the given
 * group, so work observed on this worker leaves the caller's thread. schedule wraps each action in
 * a ScheduledAction tracked by one CompositeSubscription and submits it. It then attaches a
 * SupportInterruptSubscription, so unsubscribing the action cancels its Future, interrupting or
 * not as the supplied Func0 answers at that moment. unsubscribe on the worker cancels every
 * tracked action and then shuts the pool down, and delayed scheduling is always rejected.
 */
package com.ai.aif.csf.thread.pool.metric.scheduler;

import com.ai.aif.csf.thread.pool.ThreadPoolProperties;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class SelfMetricsWorker extends Scheduler.Worker {

    private final Func0<Boolean>      shouldInterruptThread;
    private final ThreadPoolExecutor  threadPool;
    private final CompositeSubscription subscription = new CompositeSubscription();

    public SelfMetricsWorker(String groupName, Func0<Boolean> shouldInterruptThread) {
        this.shouldInterruptThread = shouldInterruptThread;
        this.threadPool = createThreadPool(groupName);
    }

    public ThreadPoolExecutor createThreadPool(String groupName) {
        ThreadFactory threadFactory = ThreadFactoryBuilder.newFactory(groupName+"-metrics-%s", false);

        // ThreadPoolExecutor only adds threads above the single core thread once this 1000-slot
        // queue is full, so under normal load one thread runs the actions in submission order.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(1000);

        int poolNumber = ThreadPoolProperties.poolNumbers();
        // With the queue full and poolNumber threads busy, CallerRunsPolicy runs the task on the
        // submitting thread instead of rejecting it; the zero keep-alive lets the extra threads
        // end as soon as they find no work.
        return new ThreadPoolExecutor(1,
                poolNumber, 0L, TimeUnit.SECONDS, queue, threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public void unsubscribe() {
        // Cancelling the actions first keeps queued ones from running, because a cancelled Future
        // skips its task; shutdown then refuses further submissions.
        subscription.unsubscribe();
        threadPool.shutdown();
    }

    @Override
    public boolean isUnsubscribed() {
        return subscription.isUnsubscribed();
    }

    @Override
    public Subscription schedule(Action0 action) {
        if (subscription.isUnsubscribed()) {
            return Subscriptions.unsubscribed();
        }
        final ScheduledAction sa = new ScheduledAction(action);

        // Registering before submit means a worker unsubscribe racing with this call still reaches
        // the action; addParent lets a finished or cancelled action remove itself from the
        // composite so it does not grow without bound.
        subscription.add(sa);
        sa.addParent(subscription);
        Future<?> f = threadPool.submit(sa);
        sa.add(new SupportInterruptSubscription(f, shouldInterruptThread));
        return sa;
    }
    @Override
    public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
        throw new IllegalStateException("此类调度器暂时不支持延时调度");
    }

    public static class SupportInterruptSubscription implements Subscription {
        private final Future<?>      f;
        private final Func0<Boolean> shouldInterruptThread;

        public SupportInterruptSubscription(Future<?> f, Func0<Boolean> shouldInterruptThread) {
            this.f = f;
            this.shouldInterruptThread = shouldInterruptThread;
        }

        @Override
        public void unsubscribe() {
            if (shouldInterruptThread.call()) {
                f.cancel(true);
            } else {
                f.cancel(false);
            }
        }

        @Override
        public boolean isUnsubscribed() {
            // Reports true only after cancel; a Future that completed normally still reads false.
            return f.isCancelled();
        }
    }
}
