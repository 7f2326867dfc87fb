/*
 * RxJava scheduler whose workers are SelfMetricsWorker instances, each given the group name and
 * interrupt predicate passed to this scheduler's constructor.
 */
package com.ai.aif.csf.thread.pool.metric.scheduler;

import rx.Scheduler;
import rx.functions.Func0;

public class SelfMetricsScheduler extends Scheduler {
    private final Func0<Boolean> shouldInterruptThread;
    private final String         groupName;

    public SelfMetricsScheduler(String groupName, Func0<Boolean> shouldInterruptThread) {
        this.shouldInterruptThread = shouldInterruptThread;
        this.groupName = groupName;
    }

    @Override
    public Worker createWorker() {
        // Each call builds a new worker, so workers share only these two values.
        return new SelfMetricsWorker(groupName, shouldInterruptThread);
    }
}
