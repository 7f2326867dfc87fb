/*
 * Runs tasks on one executor built from a pool's properties and checks admission before each
 * submit. The constructor sizes a queue, has the default builder strategy create the executor, and
 * wraps it in metrics. The executor those metrics return is then used for all work and statistics.
 * submit refuses a task after shutdown, when the queue has reached the reject threshold, or when
 * the task's own concurrency check fails, and it sets the task state for each outcome. A shared
 * flag makes shutdown run once and rejects every later submission.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.function.Functions;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsFactory;
import com.ai.aif.csf.thread.pool.scheduler.ThreadPoolScheduler;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Scheduler;
import rx.functions.Func0;

//默认线程池实现
public class WorkThreadPoolDefault implements WorkThreadPool {
    private static transient Logger LOGGER = LoggerFactory.getLogger(WorkThreadPoolDefault.class);
    private final ThreadPoolProperties properties;
    private final ThreadPoolMetrics poolMetrics;
    private final ThreadPoolBuilderStrategy realThreadPoolBuildStrategy;
    private final ThreadPoolExecutor threadPool;
    private final BlockingQueue<Runnable> queue;
    /**
     * Fixed at construction. threadNum is the core size, not the maximum, and both values feed
     * isBusy and the total counts.
     */
    private final int queueSize;
    private final int threadNum;
    private AtomicBoolean shutdown = new AtomicBoolean(false);
    private final ThreadPoolMetricsFactory poolMetricsFactory = new ThreadPoolMetricsFactory();

    //////////////////////////////////////////////////////////////////////
    //构造线程池属性
    //////////////////////////////////////////////////////////////////////

    public WorkThreadPoolDefault(ThreadPoolKey threadPoolKey, ThreadPoolProperties properties) {
        this.properties = properties;
        this.realThreadPoolBuildStrategy = ThreadPoolBuilderStrategy.ThreadPoolStrategyBuilderDefault.getInstance();
        this.queueSize = properties.queueSize();
        this.threadNum = properties.corePoolSize();
        // The queue must exist before the executor is built, because the strategy receives it.
        this.queue = realThreadPoolBuildStrategy.getBlockingQueue(queueSize);
        this.poolMetrics = poolMetricsFactory.get(threadPoolKey, realThreadPoolBuildStrategy.getThreadPool(threadPoolKey, properties, queue), properties);
        // The executor is taken back from the metrics rather than from the strategy call, so
        // submissions and counts go through the pool the metrics track.
        this.threadPool = poolMetrics.getThreadPool();
    }

    @Override
    public Future<Map> submit(MuiltPoolTask task) throws CsfException {
        if (shutdown.get())
            throw new CsfException(CsfError.SERVER_THREAD_POOL_SHUT_DOWN);
        // Set before any rejection check, so rejected tasks also carry the pool metrics.
        task.setThreadPoolMetrics(poolMetrics);//task需要使用线程池的指标
        if (!isQueueSpaceAvailable()) {//判断是否拒绝执行
            task.changeState(MuiltPoolTask.TaskState.THREAD_REJECT);
            throw new CsfException(CsfError.SERVER_THREAD_POOL_REJECT_ERROR,poolMetrics.threadPoolKey());
        }
        // Runs only after the queue check passes, so a task rejected for queue space never calls
        // tryAcquire.
        if (!task.tryAcquire()) {//任务流量判断拒绝执行
            task.changeState(MuiltPoolTask.TaskState.CONCURRENT_LIMIT_REJECT);
            throw new CsfException(CsfError.SERVER_THREAD_CONCURRENT_LIMIT, task.getTaskKey(), task.limitVolume(), poolMetrics.maxThreadPoolSize());
        }
        task.changeState(MuiltPoolTask.TaskState.COMMITED);
        return threadPool.submit(task);
    }

    @Override
    public void blockUtilShutdown(long timeout, TimeUnit unit) {
        // Only the first caller waits for the metrics to shut the pool down. Later calls return at
        // once, and submit rejects from then on.
        if (shutdown.compareAndSet(false, true))//确保只有一次关闭
            poolMetrics.blockUtilShutdown(timeout, unit);
    }

    @Override
    public ThreadPoolExecutor getExecutor() {
        return threadPool;
    }

    @Override
    public Scheduler getScheduler() {
        // The default scheduler asks to interrupt the worker thread every time.
        return getScheduler(new Func0<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    @Override
    public Scheduler getScheduler(Func0<Boolean> shouldInterruptThread) {
        return new ThreadPoolScheduler(this, shouldInterruptThread);
    }

    @Override
    public boolean isQueueSpaceAvailable() {
        // With no queue configured, every task is admitted. Otherwise the live queue count must
        // stay below the reject threshold. For example, a threshold of 8 rejects once 8 tasks are
        // queued, even when capacity is 10.
        if (queueSize <= 0) {//没有队列
            return true;
        }
        return threadPool.getQueue().size() < properties.queueSizeRejectionThreshold();
    }

    @Override
    public boolean isBusy() {
        long threshold = 90L;//90%阀值
        int usedThread = threadPool.getActiveCount();
        int usedQueue = threadPool.getQueue().size();
        //使用线程+使用队列 / (最大线程 + 最大队列)
        if (Functions.percentage(usedThread + usedQueue, threadNum + queueSize) > threshold) {//超过阀值
            return true;
        }
        return false;
    }

    @Override
    public int getQueueSize() {
        return threadPool.getQueue().size();
    }

    @Override
    public int getActiveCount() {
        return threadPool.getActiveCount();
    }

    @Override
    public int getTotalQueueSize() {
        // Returns the configured capacity, not the live count that getQueueSize reports.
        return queueSize;
    }

    @Override
    public int getTotalThreadCount() {
        return threadNum;
    }
}
