/*
 * Checks that the Rx scheduler of the gz WorkThreadPool runs work on the pool's own named threads
 * and refuses work once the pool is full. The pool is built directly through
 * WorkThreadPoolFactory. The held action is released and the pool shut down in finally, even when
 * an assertion fails.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action0;

public class WorkThreadPoolSchedulerTest {

    @Test
    public void schedulerRunsOnPoolThreadsAndRefusesWhenQueueIsFull() throws Exception {
        WorkThreadPool pool = new WorkThreadPoolFactory().getInstance(ThreadPoolKeyFactory.asKey("gz"));
        Scheduler scheduler = pool.getScheduler();
        String name = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return Thread.currentThread().getName();
            }
        }).subscribeOn(scheduler).toBlocking().single();
        assertTrue(name, name.startsWith("grpgz#CsfServerRequestHandleThread-"));

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Action0 hold = new Action0() {
            @Override
            public void call() {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        Scheduler.Worker worker = scheduler.createWorker();
        // The first action occupies the running thread and the second fills the queue, so the
        // third must be refused with an exception at schedule time.
        worker.schedule(hold);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        worker.schedule(hold);
        try {
            worker.schedule(hold);
            fail("a full queue should refuse the action");
        } catch (RejectedExecutionException expected) {
            // queueSizeReject of gz is 1
        } finally {
            release.countDown();
            pool.blockUtilShutdown(5, TimeUnit.SECONDS);
        }
    }
}
