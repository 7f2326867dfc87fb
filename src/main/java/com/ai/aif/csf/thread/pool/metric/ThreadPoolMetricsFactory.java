/*
 * Keeps one ThreadPoolMetrics per pool name, created the first time that name is asked for.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadPoolProperties;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 
 * 线程池统计信息容器
 *
 */
public class ThreadPoolMetricsFactory implements Metrics
{

  private final ConcurrentHashMap<String, ThreadPoolMetrics> metrics;


  public ThreadPoolMetricsFactory()
  {
    this.metrics = new ConcurrentHashMap<String, ThreadPoolMetrics>();
  }

  /**
   * 按线程池Key获取统计信息,不存在时创建
   * 
   * @param threadPoolKey
   * @return
   */
  public ThreadPoolMetrics get(ThreadPoolKey threadPoolKey, ThreadPoolExecutor threadPool,
      ThreadPoolProperties properties)
  {
    // Keyed by name(), so a later call with the same name returns the first instance and ignores
    // the executor and properties passed in. The lock and putIfAbsent make racing first calls
    // settle on one instance.
    String key = threadPoolKey.name();
    ThreadPoolMetrics metric = metrics.get(key);
    if (metric == null)
    {
      synchronized (this)
      {
        metric = metrics.get(key);
        if (metric == null)
        {
          metrics.putIfAbsent(key, new ThreadPoolMetrics(threadPoolKey, threadPool, properties));
          metric = metrics.get(key);
        }
      }
    }
    return metric;
  }

}
