/*
 * Adapts a WorkThreadPool into an RxJava Scheduler. Each createWorker call builds a fresh
 * ThreadPoolWorker over the shared pool and interrupt-decision supplier, then wraps it so
 * scheduling first checks queue space.
 */
package com.ai.aif.csf.thread.pool.scheduler;

import com.ai.aif.csf.thread.pool.WorkThreadPool;

import rx.Scheduler;
import rx.functions.Func0;

public class ThreadPoolScheduler extends Scheduler{
    private final WorkThreadPool threadPool;
    private final Func0<Boolean> shouldInterruptThread;

    public ThreadPoolScheduler(WorkThreadPool threadPool, Func0<Boolean> shouldInterruptThread) {
        this.threadPool = threadPool;
        this.shouldInterruptThread = shouldInterruptThread;
    }

    @Override
    public Worker createWorker() {
        return new ThreadPoolWorkerWrapper(new ThreadPoolWorker(threadPool,shouldInterruptThread));
    }
}
