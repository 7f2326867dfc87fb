package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.functions.Func0;

/**
 * 线程池
 */
public interface WorkThreadPool {

    /**
     * 判断队列是否有可用的空间
     */
    boolean isQueueSpaceAvailable();

    /**
     * 提交任务
     */
    Future<Map> submit(MuiltPoolTask task) throws CsfException;

    /**
     * 关闭线程池并阻塞等待其关闭完成
     */
    void blockUtilShutdown(final long timeout, final TimeUnit unit);


    /**
     * 判断线程池是否忙碌
     */
    boolean isBusy();


    /**
     * 获取{@link java.util.concurrent.ThreadPoolExecutor}
     */
    ExecutorService getExecutor();

    /**
     * 获取{@link  rx.Scheduler}
     */
    Scheduler getScheduler();


    /**
     * 获取{@link  rx.Scheduler}
     * @param shouldInterruptThread 是否需要中断线程
     */
    Scheduler getScheduler(Func0<Boolean> shouldInterruptThread);

    /**
     * 返回线程池活动队列 {@link java.util.concurrent.ThreadPoolExecutor#getQueue()}.size
     */
    int getQueueSize();

    /**
     * 返回线程池活动线程数 {@link java.util.concurrent.ThreadPoolExecutor#getActiveCount()}
     */
    int getActiveCount();

    /**
     * 返回线程池总队列
     */
    int getTotalQueueSize();

    /**
     * 获取线程池总线程数
     */
    int getTotalThreadCount();

}
