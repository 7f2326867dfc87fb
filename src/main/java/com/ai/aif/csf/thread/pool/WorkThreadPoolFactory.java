/*
 * Keeps one WorkThreadPool per ThreadPoolKey name, created lazily on first request from that key's
 * ThreadPoolProperties and cached in a concurrent map. The metric methods sum across every cached
 * pool, and isBusy reports whether any pool is busy. shutdown waits on each pool, then empties the
 * cache, so a later getInstance builds a fresh pool.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkThreadPoolFactory {
    private static transient Logger LOGGER = LoggerFactory.getLogger(WorkThreadPoolFactory.class);
    private final ConcurrentHashMap<String, WorkThreadPool> threadPools = new ConcurrentHashMap<String, WorkThreadPool>();


    public WorkThreadPool getInstance(ThreadPoolKey threadPoolKey) throws CsfException {
        // The cache is keyed by name(), so keys with equal names share one pool.
        String key = threadPoolKey.name();
        //先无同步获取
        WorkThreadPool cachePool = threadPools.get(key);
        if (cachePool != null)
            return cachePool;
        //同步检索
        synchronized (this) {
            //加锁后再次获取
            cachePool = threadPools.get(key);
            // Re-checking under the lock means concurrent first callers for the same key create
            // only one pool.
            if (cachePool == null) {
                //从线程池配置工厂获取配置
                ThreadPoolProperties properties = ThreadPoolProperties.getInstance(threadPoolKey);
                threadPools.putIfAbsent(key, new WorkThreadPoolDefault(threadPoolKey, properties));
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("初始化线程池{}成功,最大线程数:{},最小线程数:{},队列长度:{}",
                            key, properties.maximumPoolSize(), properties.corePoolSize(), properties.queueSize());
            }
        }
        // Re-reading the map returns the cached pool whether this call created it or another did.
        return threadPools.get(key);
    }


    /**
     * 阻塞直到线程池关闭
     */
    public synchronized void shutdown(long timeout, TimeUnit unit) {
        for (WorkThreadPool pool : threadPools.values())
            pool.blockUtilShutdown(timeout, unit);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("线程池工厂关闭完成，成功关闭{}个线程池", threadPools.size());
        // Clearing only after every pool has been waited on keeps the counts logged above
        // accurate.
        threadPools.clear();//释放资源
    }

    public int getActiveCount() {
        // Pools are read without locking, and an empty cache yields 0.
        int activeCount = 0;
        for (WorkThreadPool pool : threadPools.values())
            activeCount += pool.getActiveCount();
        return activeCount;
    }

    public int getQueueSize() {
        int queueSize = 0;
        for (WorkThreadPool pool : threadPools.values())
            queueSize += pool.getQueueSize();
        return queueSize;
    }

    public int getTotalThreadCount() {
        int total = 0;
        for (WorkThreadPool pool : threadPools.values())
            total += pool.getTotalThreadCount();
        return total;
    }


    public int getTotalQueueSize() {
        int totalQueueSize = 0;
        for (WorkThreadPool pool : threadPools.values())
            totalQueueSize += pool.getTotalQueueSize();
        return totalQueueSize;
    }

    public boolean isBusy() {
        // Stops at the first busy pool; an empty cache returns false.
        for (WorkThreadPool pool : threadPools.values())
            if (pool.isBusy())
                return true;
        return false;
    }
}
