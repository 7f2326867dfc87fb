/*
 * Holds one thread pool's executor, configuration and event stream, and keeps a per-key table of
 * task metrics created on first request. Each mark method appends the same three items to an
 * execution context: active versus current pool threads, queued tasks versus configured queue
 * size, and a constant one for counting events. Finished-task events go to the event stream
 * obtained from ThreadPoolEventStreamFactory at construction, which blockUtilShutdown closes only
 * once the executor terminates in time.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.ThreadPoolProperties;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventStream;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventStreamFactory;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEventFinish;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 线程池全局信息，及任务级别信息
 *
 */
public class ThreadPoolMetrics implements Metrics
{
  private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolMetrics.class);
  private ThreadPoolProperties properties;
  private ThreadPoolExecutor threadPool;
  private ThreadPoolEventStream eventStream;
  private ThreadPoolKey threadPoolKey;
  private final ConcurrentHashMap<String, ThreadTaskMetrics> metrics;

  /**
   * Double-checked lookup: the usual path reads the concurrent map without locking, and on a miss
   * the lock on this instance plus putIfAbsent keep a single ThreadTaskMetrics per key, so every
   * caller gets the same instance. limitPercent only counts on the call that creates the entry.
   */
  public ThreadTaskMetrics get(String key, String limitPercent)
  {
    ThreadTaskMetrics metric = metrics.get(key);
    if (metric == null)
    {
      synchronized (this)
      {
        metric = metrics.get(key);
        if (metric == null)
        {
          metrics.putIfAbsent(key, new ThreadTaskMetrics(this, key, limitPercent));
          metric = metrics.get(key);
        }
      }
    }
    return metric;
  }

  public ThreadPoolMetrics(ThreadPoolKey threadPoolKey, ThreadPoolExecutor threadPool, ThreadPoolProperties properties)
  {
    this.threadPoolKey = threadPoolKey;
    this.properties = properties;
    this.threadPool = threadPool;
    this.metrics = new ConcurrentHashMap<String, ThreadTaskMetrics>();
    // Built after the other fields are set, since the factory is handed this object.
    this.eventStream = ThreadPoolEventStreamFactory.getStream(this);
  }

  public void taskDone(ThreadTaskEventFinish threadFinishEvent)
  {
    this.eventStream.write(threadFinishEvent);
  }

  public ThreadPoolKey threadPoolKey()
  {
    return this.threadPoolKey;
  }

  /**
   * 线程池最大线程数量
   * 
   * @return
   */
  public int maxThreadPoolSize()
  {
    return this.properties.maximumPoolSize();
  }

  /**
   * 线程池任务队列大小
   * 
   * @return
   */
  public int queueSize()
  {
    return this.properties.queueSize();
  }

  /**
   * 线程池当前占用线程百分比
   * 
   * @return
   */
  public float curThreadPercent()
  {
    int activeThreadCount = this.threadPool.getActiveCount();
    int configThreadCount = this.properties.maximumPoolSize();
    // Ratio of active threads to the configured maximum, e.g. 6 of 20 gives 0.3; a maximum of zero
    // or less returns 0 instead of dividing by zero.
    if (configThreadCount > 0)
    {
      return (float) activeThreadCount / configThreadCount;
    }
    return 0f;
  }

  /**
   * 线程池当前占用队列百分比
   * 
   * @return
   */
  public float curQueuePercent()
  {
    int useQueueSize = this.threadPool.getQueue().size();
    int configQueueSize = this.properties.queueSize();
    // Same ratio for the queue, e.g. 50 queued of 200 gives 0.25; a configured size of zero or
    // less returns 0.
    if (configQueueSize > 0)
    {
      return (float) useQueueSize / configQueueSize;
    }
    return 0f;
  }

  public ThreadPoolExecutor getThreadPool()
  {
    return threadPool;
  }

  public ThreadPoolProperties properties()
  {
    return properties;
  }

  /**
   * The four mark methods record identical items, so which event they stand for rests with the
   * context the caller passes. Unlike curThreadPercent, the thread item is measured against the
   * current pool size, not the configured maximum.
   */
  public void markConcurrentLimitRejection(ThreadExecuteContext executeContext)
  {
    appendThreadExecuteContext(executeContext);
  }

  public void markThreadExecution(ThreadExecuteContext executeContext)
  {
    appendThreadExecuteContext(executeContext);
  }

  public void markThreadCompletion(ThreadExecuteContext executeContext)
  {
    appendThreadExecuteContext(executeContext);
  }

  public void markThreadRejection(ThreadExecuteContext executeContext)
  {
    appendThreadExecuteContext(executeContext);
  }

  public boolean metricsEnabled()
  {
    return properties.metricsEnabled();
  }

  public int metricsWindowSeconds()
  {
    return properties.metricsWindowSeconds();
  }

  /**
   * 公共指标追加
   * 
   * @param executeContext
   */
  private void appendThreadExecuteContext(ThreadExecuteContext executeContext)
  {
    // 线程活跃数比例,线程使用比例
    executeContext.appendItem(ThreadPoolMetricsEnum.ItemType.THREAD_PERCENT, threadPool.getActiveCount(), threadPool.getPoolSize());
    // 队列等待请求数比例,队列使用比例
    executeContext.appendItem(ThreadPoolMetricsEnum.ItemType.QUEUE_PERCENT, threadPool.getQueue().size(), properties.queueSize());
    // 常量1,提供发生事件数量
    executeContext.appendItem(ThreadPoolMetricsEnum.ItemType.FIXED_ONE_VALUE, 1F);

  }

  /**
   * 阻塞直到线程终止
   */
  public void blockUtilShutdown(long timeout, TimeUnit unit)
  {

    // shutdown refuses new tasks but lets queued ones finish, and awaitTermination then blocks up
    // to the timeout. The event stream is closed only when termination succeeds; on timeout or
    // interrupt it stays open.
    threadPool.shutdown();
    try
    {
      boolean terminated = this.threadPool.awaitTermination(timeout, unit);
      if (terminated)
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("请求处理线程池已经关闭");
        }
        // 关闭事件流
        eventStream.close();
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("请求处理线程池事件流关闭");
        }
      }
      else
      {
        LOGGER.warn("在{}{}内，请求处理线程池没有关闭", timeout, unit.toString());
      }
    }
    catch (InterruptedException e)
    {
      LOGGER.error("等待请求处理线程池结束发生中断异常", e);
    }
  }


}
