/*
 * Marks metric keys that name a thread pool, adding a name for display.
 */
package com.ai.aif.csf.thread.pool.metric;

/**
 * 
 * 线程池Key
 *
 */
public interface ThreadPoolKey extends Metrics.MetricKey
{
  public String displayName();
}
