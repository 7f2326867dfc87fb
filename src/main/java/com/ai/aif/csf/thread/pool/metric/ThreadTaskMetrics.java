/*
 * Per-task view of a shared ThreadPoolMetrics that holds the task key and a concurrency limit
 * strategy sized from the pool's maximum size, and reads pool size, active count and queue size
 * from the pool. Each mark method records into the pool metrics where relevant and appends a
 * matching event to the ThreadExecuteContext. Start and finish runs are also passed to the
 * ThreadTaskEventStream singleton. tryAcquire and release delegate to the limit strategy, whose
 * used permits are what markStartRun checks against the pool maximum.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.ThreadPoolProperties;
import com.ai.aif.csf.thread.pool.Version;
import com.ai.aif.csf.thread.pool.control.ConcurrentLimitStrategy;
import com.ai.aif.csf.thread.pool.control.ConcurrentLimitStrategyFactory;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEventFinish;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEventStream;
import com.ai.aif.csf.thread.pool.metric.utils.MetricsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 线程池任务或者说一个线程池服务信息
 *
 */
public class ThreadTaskMetrics implements Metrics
{
  private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadTaskMetrics.class);
  /**
   * 最大线程容量
   */
  private final int maxThreadPoolSize;

  /**
   * 线程池信息
   */
  private ThreadPoolMetrics threadPoolMetrics;
  /**
   * 线程资源配置信息
   */
  private ThreadPoolProperties properties;
  /**
   * 服务维度的限流策略
   */
  private ConcurrentLimitStrategy limitStrategy;
  /**
   * 任务标识
   */
  private String taskKey;


  public ThreadTaskMetrics(ThreadPoolMetrics threadPoolMetrics, String key, String limitPercent)
  {
    this.threadPoolMetrics = threadPoolMetrics;
    this.properties = threadPoolMetrics.properties();
    // Must be set before init, because the factory turns the configured percentage into a permit
    // count from this size.
    this.maxThreadPoolSize = this.properties.maximumPoolSize();
    this.taskKey = key;
    // init relies on taskKey and maxThreadPoolSize already being assigned.
    this.init(limitPercent);
  }


  private void init(String limitStrategyPattern)
  {
    // A blank or non-numeric pattern yields NothingLimitStrategy, so every later call through
    // limitStrategy has a target.
    this.limitStrategy =
        ConcurrentLimitStrategyFactory.create(taskKey, limitStrategyPattern, maxThreadPoolSize);
  }

  public String poolKey()
  {
    return this.threadPoolMetrics.threadPoolKey().name();
  }

  public String taskKey()
  {
    return this.taskKey;
  }

  public void taskDone(ThreadTaskEventFinish threadFinishEvent)
  {
    threadPoolMetrics.taskDone(threadFinishEvent);
  }

  public int curentPoolSize()
  {
    return threadPoolMetrics.getThreadPool().getPoolSize();
  }

  public int activeThreadCount()
  {
    return threadPoolMetrics.getThreadPool().getActiveCount();
  }

  public int queueSize()
  {
    return threadPoolMetrics.queueSize();
  }

  /**
   * 添加并发控制限流事件的统计
   */
  public void markConcurrentLimitReject(ThreadExecuteContext executeContext)
  {
    threadPoolMetrics.markConcurrentLimitRejection(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.CONCURRENT_LIMIT_REJECT);
  }

  /**
   * 添加请求线程拒绝统计
   * 
   */
  public void markThreadReject(ThreadExecuteContext executeContext)
  {
    threadPoolMetrics.markThreadRejection(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.THREAD_REJECT);
  }

  /**
   * 提交到线程池发生其他异常时,标记异常
   * @param executeContext
   */
  public void markCommitException(ThreadExecuteContext executeContext){
    // Counted at pool level as a thread rejection; only the COMMIT_EXCEPTION event on the context
    // tells it apart from markThreadReject.
    threadPoolMetrics.markThreadRejection(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.COMMIT_EXCEPTION);
  }

  public void markCommited(ThreadExecuteContext executeContext)
  {
    // Commit only adds the event; no pool counter is touched.
    executeContext.appendEvent(ThreadTaskEvent.EventType.COMMITED);
  }

  /**
   * 添加请求线程开始运行统计
   * 
   * @param executeContext
   */
  public void markStartRun(ThreadExecuteContext executeContext)
  {
    threadPoolMetrics.markThreadExecution(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.START_RUN);
    if (LOGGER.isWarnEnabled())
    {
      int count = this.limitStrategy.usedPermits();
      // Example: 15 permits used with a maximum of 20 gives 0.75, which is compared against
      // Version.THREAD_USED_LOG_THRESHOLD; with NothingLimitStrategy usedPermits is 0, so the
      // ratio is 0.
      float percent = (float) count / this.maxThreadPoolSize;
      if (percent > Version.THREAD_USED_LOG_THRESHOLD)
      {
        LOGGER.warn(this.taskKey + "  used:" + count + ",max:" + this.maxThreadPoolSize + "在线程池"
            + this.threadPoolMetrics.threadPoolKey().displayName() + "并发比例" + MetricsUtil.formattedDecimalToPercentage(percent)
            + "过高!");
      }
    }

    // Called after the counters and event are recorded, so the context handed to the stream
    // already carries START_RUN.
    ThreadTaskEventStream.getInstance().executionStart(executeContext, this, this.threadPoolMetrics);
  }

  /**
   * 请求发生失败行为
   */
  public void markFailure(ThreadExecuteContext executeContext)
  {
    threadPoolMetrics.markThreadExecution(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.FAILURE);
  }

  /**
   * 请求发生超时行为
   * 
   * @param executeContext
   */
  public void markTimeout(ThreadExecuteContext executeContext)
  {
    threadPoolMetrics.markThreadExecution(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.TIMEOUT);
  }

  /**
   * 请求发生成功行为
   * 
   * @param executeContext
   */
  public void markSuccess(ThreadExecuteContext executeContext)
  {
    // Unlike failure and timeout, success does not touch threadPoolMetrics.
    executeContext.appendEvent(ThreadTaskEvent.EventType.SUCCESS);
  }

  /**
   * 请求完成一次行为,请求线程运行完毕了
   * 
   * @param executeContext
   */
  public void markFinshRun(ThreadExecuteContext executeContext)
  {
    // Completion updates the pool counters before the FINISH_RUN event is appended and
    // executionDone is streamed.
    threadPoolMetrics.markThreadCompletion(executeContext);
    executeContext.appendEvent(ThreadTaskEvent.EventType.FINISH_RUN);
    ThreadTaskEventStream.getInstance().executionDone(executeContext, this, threadPoolMetrics);
  }

  public boolean tryAcquire(long timeout)
  {
    // The timeout goes straight to the strategy; NothingLimitStrategy returns true without
    // waiting.
    return this.limitStrategy.tryAcquire(timeout);
  }


  public int limitVolume()
  {
    // Returns -1 when no limit is configured, otherwise the rounded percentage of
    // maxThreadPoolSize.
    return this.limitStrategy.volume();
  }


  public void release()
  {
    // Gives back a permit taken by tryAcquire; with NothingLimitStrategy this does nothing.
    this.limitStrategy.release();
  }
}
