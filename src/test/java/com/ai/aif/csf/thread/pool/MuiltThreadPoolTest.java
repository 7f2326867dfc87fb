/*
 * Tests MuiltThreadPool, which sends each task to a pool chosen by the region in its sys
 * parameters. The cases cover the default and region pools, the error for an unknown region,
 * rejection with a thread dump when a queue is full, the per-task-key concurrency limit, the
 * summed figures, waiting on shutdown, the thread plugin, and a pool without a queue. JUnit builds
 * a fresh pool for every test and shuts it down after it. TestTask's latches hold worker threads
 * busy so that full or queued states are reached on purpose.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MuiltThreadPoolTest {
    private final MuiltThreadPool pool = MuiltThreadPool.Factory.newPool();

    @After
    public void shutdown() {
        pool.shutdown(5, TimeUnit.SECONDS);
    }

    /**
     * Passes only if submit throws a CsfException carrying this error's code; a submit that
     * returns fails the test, and any other exception escapes and fails it too.
     */
    private static void assertFails(CsfError error, MuiltThreadPool pool, MuiltPoolTask task) {
        try {
            pool.submit(task);
            fail("submit should fail with " + error);
        } catch (CsfException e) {
            assertEquals(error.code(), e.getExceptionCode());
        }
    }

    @Test
    public void taskWithoutRegionRunsOnDefaultPool() throws Exception {
        Map result = pool.submit(new TestTask(null, false)).get(5, TimeUnit.SECONDS);
        assertTrue(TestTask.thread(result).getName().startsWith("grpdefault#CsfServerRequestHandleThread-"));

        // A task whose sys() gives null, with no region at all, must still fall back to the
        // default pool.
        TestTask noParams = new TestTask("gz", false) {
            @Override
            public Map sys() {
                return null;
            }
        };
        result = pool.submit(noParams).get(5, TimeUnit.SECONDS);
        assertTrue(TestTask.thread(result).getName().startsWith("grpdefault#"));
    }

    @Test
    public void regionSelectsItsConfiguredPool() throws Exception {
        Map result = pool.submit(new TestTask("gz", false)).get(5, TimeUnit.SECONDS);
        assertTrue(TestTask.thread(result).getName().startsWith("grpgz#CsfServerRequestHandleThread-"));

        // An unknown region is refused at submit rather than being run on the default pool.
        assertFails(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR, pool, new TestTask("nowhere", false));
    }

    @Test
    public void fullQueueRejectsAndDumpsThreadStacks() throws Exception {
        TestTask running = new TestTask("gz", true);
        TestTask queued = new TestTask("gz", false);
        // The held task occupies gz and the next one waits in its queue; the test expects gz to
        // have no room left after these two, so the third submit is refused.
        pool.submit(running);
        assertTrue(running.started.await(5, TimeUnit.SECONDS));
        Future<Map> queuedResult = pool.submit(queued);

        // System.err is swapped for a buffer to catch the stack dump and is put back in finally,
        // so a failure cannot leave later tests writing into it.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertFails(CsfError.SERVER_THREAD_POOL_REJECT_ERROR, pool, new TestTask("gz", false));
            // The dump may show up after submit has already thrown, so the log is polled for up to
            // ten seconds (100 tries of 100 ms).
            for (int i = 0; i < 100 && !log.toString().contains("java.lang.Thread.State"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        // The dump's heading and at least one thread state line from the stacks must both appear.
        assertTrue(log.toString(), log.toString().contains("JVM线程栈"));
        assertTrue(log.toString(), log.toString().contains("java.lang.Thread.State"));

        // Releasing the held task lets the queued one run, which shows the rejection did not drop
        // it.
        running.release.countDown();
        assertTrue(TestTask.thread(queuedResult.get(5, TimeUnit.SECONDS)).getName().startsWith("grpgz#"));
    }

    @Test
    public void taskKeyPastItsLimitIsRefusedUntilAPermitIsBack() throws Exception {
        TestTask first = limited();
        Future<Map> firstResult = pool.submit(first);

        long start = System.nanoTime();
        // The refused submit must spend at least 100 ms waiting for a permit instead of failing at
        // once.
        assertFails(CsfError.SERVER_THREAD_CONCURRENT_LIMIT, pool, limited());
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));

        // Once the first task ends and its permit is back, a new task of the same key is accepted;
        // it is released before submit so that get returns at once.
        first.release.countDown();
        firstResult.get(5, TimeUnit.SECONDS);
        TestTask again = limited();
        again.release.countDown();
        pool.submit(again).get(5, TimeUnit.SECONDS);
    }

    // 0.5 of the default pool's two threads: one task of the key at a time
    private static TestTask limited() {
        // Blocking, so the task keeps its permit until a test releases it.
        TestTask task = new TestTask(null, true);
        task.taskKey = "limited.task";
        task.concurrentLimit = "0.5";
        return task;
    }

    @Test
    public void figuresAddUpAllPools() throws Exception {
        pool.submit(new TestTask("gz", false)).get(5, TimeUnit.SECONDS);
        // With the gz task finished and nothing held, the pool must not report busy.
        assertFalse(pool.isBusy());

        // Four held tasks without a region go to the default pool: two run and two wait in its
        // queue.
        TestTask[] tasks = new TestTask[4];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new TestTask(null, true);
            pool.submit(tasks[i]);
        }
        assertTrue(tasks[0].started.await(5, TimeUnit.SECONDS));
        assertTrue(tasks[1].started.await(5, TimeUnit.SECONDS));
        assertEquals(2, pool.getActiveCount());
        assertEquals(2, pool.getQueueSize());
        // The totals add up every pool, so they exceed the default pool's own two running and two
        // queued tasks.
        assertEquals(2 + 1, pool.getTotalThreadCount());
        assertEquals(2 + 2, pool.getTotalQueueSize());
        assertTrue(pool.isBusy());
        // Released here because otherwise the @After shutdown would be left waiting on tasks held
        // for up to ten seconds.
        for (TestTask task : tasks) {
            task.release.countDown();
        }
    }

    @Test
    public void shutdownWaitsForRunningTasksInTheGivenUnit() throws Exception {
        final TestTask running = new TestTask("gz", true);
        Future<Map> result = pool.submit(running);
        assertTrue(running.started.await(5, TimeUnit.SECONDS));
        // A separate thread releases the task after 300 ms, so shutdown begins while the task is
        // still running and must wait for it.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                running.release.countDown();
            }
        }.start();

        pool.shutdown(5, TimeUnit.SECONDS);
        // A 5 s wait read in a smaller unit, such as milliseconds, would end before the 300 ms
        // release and leave the result not done.
        assertTrue(result.isDone());
    }

    @Test
    public void workThreadPluginRegisteredAsCsfBuildsTheThreads() throws Exception {
        Map result = pool.submit(new TestTask(null, false)).get(5, TimeUnit.SECONDS);
        // The exact class is compared, not a subtype check, so the thread must come from
        // TestWorkThreadPlugin.
        assertSame(TestTask.PluginThread.class, TestTask.thread(result).getClass());
    }

    @Test
    public void poolWithoutQueueNeverRejectsForItsQueue() throws Exception {
        TestTask running = new TestTask("sync", true);
        pool.submit(running);
        assertTrue(running.started.await(5, TimeUnit.SECONDS));

        // With a sync task holding a worker and no queue to wait in, the second task is still
        // accepted and runs on the submitting test thread itself.
        Map result = pool.submit(new TestTask("sync", false)).get(5, TimeUnit.SECONDS);
        assertSame(Thread.currentThread(), TestTask.thread(result));
        running.release.countDown();
    }
}
