/*
 * A MuiltPoolTask for the pool tests. Its region goes into the sys map under OPR_EGION_CODE, and
 * executeCall reports the thread it ran on in a one-entry map that thread() reads back. The
 * started latch tells a test that the task is running, and release holds it there until counted
 * down. TestWorkThreadPlugin builds PluginThread workers, so tests can recognise plugin-made
 * threads by their class.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.thread.pool.plugin.WorkThreadPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's task: runs on the pool of its region, holds its thread until released when blocking,
 * and gives back the thread that ran it.
 */
public class TestTask extends MuiltPoolTask.AbstractMuiltPoolTask {
    final Map<String, Object> busi = new HashMap<String, Object>();
    final Map<String, Object> sys = new HashMap<String, Object>();
    final CountDownLatch started = new CountDownLatch(1);
    /**
     * A count of 0 for non-blocking tasks makes the await return at once; a blocking task waits
     * until a test counts it down.
     */
    final CountDownLatch release;
    String taskKey = "test.task";
    /**
     * Left null unless a test sets it, as limited() does.
     */
    String concurrentLimit;

    TestTask(String region, boolean blocking) {
        sys.put(ThreadPoolKeySelector.OPR_EGION_CODE, region);
        release = new CountDownLatch(blocking ? 1 : 0);
    }

    @Override
    public Map busi() {
        return busi;
    }

    @Override
    public Map sys() {
        return sys;
    }

    @Override
    public String getTaskKey() {
        return taskKey;
    }

    @Override
    public String getConcurrentLimit() {
        return concurrentLimit;
    }

    @Override
    protected Map executeCall() throws Exception {
        started.countDown();
        // The wait is capped at ten seconds, so a task that is never released still ends, and its
        // result is returned either way.
        release.await(10, TimeUnit.SECONDS);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("thread", Thread.currentThread());
        return result;
    }

    static Thread thread(Map result) {
        return (Thread) result.get("thread");
    }

    /** The WorkThreadPlugin registered under csf in META-INF/services. */
    public static class TestWorkThreadPlugin implements WorkThreadPlugin {
        @Override
        public Thread build(Runnable command) {
            return new PluginThread(command);
        }
    }

    static class PluginThread extends Thread {
        PluginThread(Runnable command) {
            super(command);
        }
    }
}
