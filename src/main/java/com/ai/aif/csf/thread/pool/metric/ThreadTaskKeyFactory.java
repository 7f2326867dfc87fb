/*
 * Turns task names into ThreadTaskKey objects by handing them to a CachedMap whose builder wraps a
 * name in ThreadPoolServiceKeyDefault. The private constructor leaves the static asKey as the only
 * entry point.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.metric.utils.CachedMap;

/**
 * 
 * 服务Key工厂
 *
 */
class ThreadTaskKeyFactory
{
  /**
   * 内置缓存
   */
  private static final CachedMap<String, ThreadTaskKey> CACHED = new CachedMap<>(new CachedMap.ValueBuiler<String, ThreadTaskKey>()
  {
    @Override
    public ThreadTaskKey create(String key)
    {
      // The key carries only the name, passed on to MetricKeyDefault.
      return new ThreadPoolServiceKeyDefault(key);
    }
  });

  /**
   * 字符串作为Key 
   * @param name
   * @return
   */
  public static ThreadTaskKey asKey(String name)
  {
    return CACHED.get(name);
  }

  private ThreadTaskKeyFactory()
  {

  }

  /**
   * 默认线程服务池Key
   */
  static class ThreadPoolServiceKeyDefault extends Metrics.MetricKey.MetricKeyDefault implements ThreadTaskKey
  {
    public ThreadPoolServiceKeyDefault(String name)
    {
      super(name);
    }
  }

}
