/*
 * Builds ThreadPoolExecutor instances and their work queues from ThreadPoolProperties. The caller
 * obtains a queue from getBlockingQueue and passes it into getThreadPool. Each executor gets its
 * own thread factory, which has WorkThreadPlugin create the worker and then names it from the
 * configured thread name plus a per-executor counter. Executors use CallerRunsPolicy, so a task
 * the pool cannot accept runs on the submitting thread. The default strategy is a single shared
 * instance.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.csf.thread.pool.plugin.WorkThreadPlugin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池创建策略
 *
 */
public interface ThreadPoolBuilderStrategy {

    public ThreadPoolExecutor getThreadPool(ThreadPoolKey threadPoolKey,
            ThreadPoolProperties properties, BlockingQueue<Runnable> workQueue);

    public BlockingQueue<Runnable> getBlockingQueue(int maxQueueSize);

    static abstract class AbstractThreadPoolStrategy implements
            ThreadPoolBuilderStrategy {

        private static transient Logger LOGGER = LoggerFactory
                .getLogger(AbstractThreadPoolStrategy.class);

        private static final String THREAD_NAME_TEMPLATE = "%s#CsfServerRequestHandleThread-%s";

        /**
         * 定制ThreadFactory，由插件创建工作线程并命名
         */
        @Override
        public ThreadPoolExecutor getThreadPool(final ThreadPoolKey threadPoolKey,
                final ThreadPoolProperties properties,
                BlockingQueue<Runnable> workQueue) {
            ThreadFactory threadFactory = new ThreadFactory() {
                // Looked up once per thread factory, that is once per executor built, and reused
                // for every worker it creates.
                protected final WorkThreadPlugin plugin = WorkThreadPlugin.Factory
                        .get();

                // Counts from 0 for each executor, so a thread name of "orders" yields
                // "orders#CsfServerRequestHandleThread-0", then "-1", and so on.
                protected final AtomicInteger threadNumber = new AtomicInteger(
                        0);

                public Thread newThread(Runnable r) {

                    Thread t = plugin.build(r);
                    String threadName = String.format(THREAD_NAME_TEMPLATE,
                            properties.threadName(),
                            this.threadNumber.getAndIncrement());
                    t.setName(threadName);
                    // Forced to non-daemon whatever the plugin built, so live workers keep the JVM
                    // running until the pool is shut down.
                    t.setDaemon(false);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("L10000 创建工作线程{}成功,"
                                + "线程ID{},线程类型:{}", threadName, t.getId(),
                                t.getClass().getName());
                    }

                    return t;
                }
            };

            // Keep-alive is read as minutes; idle threads above the core size end after that time.
            return new ThreadPoolExecutor(properties.corePoolSize(),
                    properties.maximumPoolSize(),
                    properties.keepAliveTimeMinutes(), TimeUnit.MINUTES,
                    workQueue, threadFactory,
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }

        @Override
        public BlockingQueue<Runnable> getBlockingQueue(int maxQueueSize) {
            // 小于等于0时 用SynchronousQueue 其他用LinkedBlockingQueue
            if (maxQueueSize <= 0) {
                // This queue holds nothing, so each task needs an idle thread or a new one up to
                // maximumPoolSize, and beyond that the task runs on the caller.
                return new SynchronousQueue<Runnable>();
            } else {
                // Bounded to maxQueueSize; threads above the core size are only started once this
                // queue is full.
                return new LinkedBlockingQueue<Runnable>(maxQueueSize);
            }
        }
    }

    /**
     * 默认创建策略
     *
     */
    public static class ThreadPoolStrategyBuilderDefault extends
            AbstractThreadPoolStrategy {

        /**
         * Created eagerly when the class loads; the private constructor keeps this the only
         * instance.
         */
        private static ThreadPoolStrategyBuilderDefault INSTANCE = new ThreadPoolStrategyBuilderDefault();

        public static ThreadPoolBuilderStrategy getInstance() {
            return INSTANCE;
        }

        private ThreadPoolStrategyBuilderDefault() {

        }

    }
}
