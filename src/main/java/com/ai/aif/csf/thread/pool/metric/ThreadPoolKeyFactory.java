/*
 * Hands out ThreadPoolKey instances by name through a CachedMap, whose builder creates a
 * ThreadPoolKeyDefault for a given name; the private constructor keeps the class from being
 * instantiated.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadPoolProperties;
import com.ai.aif.csf.thread.pool.metric.utils.CachedMap;

/**
 * 
 * 线程池Key工厂
 *
 */
public class ThreadPoolKeyFactory
{

  private static final CachedMap<String, ThreadPoolKey> CACHED = new CachedMap<>(new CachedMap.ValueBuiler<String, ThreadPoolKey>()
  {
    @Override
    public ThreadPoolKey create(String key)
    {
      return new ThreadPoolKeyDefault(key);
    }
  });

  public static ThreadPoolKey asKey(String name)
  {
    return CACHED.get(name);
  }

  private ThreadPoolKeyFactory()
  {

  }

  private static class ThreadPoolKeyDefault extends Metrics.MetricKey.MetricKeyDefault implements ThreadPoolKey
  {
    private String displayName;

    public ThreadPoolKeyDefault(String name)
    {
      super(name);
      // The display name is the key name formatted into ThreadPoolProperties.NAME_TEMPLATE,
      // computed once here.
      this.displayName = String.format(ThreadPoolProperties.NAME_TEMPLATE, name);
    }

    @Override
    public String displayName()
    {
      return displayName;
    }
  }

}
