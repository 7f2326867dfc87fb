/*
 * Gives item types indexes that follow the event types, so both share one index space.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent;

/**
 * 
 * 线程池统计维度
 *
 */
public interface ThreadPoolMetricsEnum
{
  /**
   * 对应于事件类型枚举长度
   */
  public static final int EVENT_LAST_OFFSET = ThreadTaskEvent.EventType.values().length;

  /**
   * 条目类型
   * 
   *
   */
  public enum ItemType implements Metrics.IndexedEnum
  {

    /**
     * 当前线程使用比例
     */
    THREAD_PERCENT,
    /**
     * 当前队列使用比例
     */
    QUEUE_PERCENT,
    /**
     * 常量1,事件数量
     */
    FIXED_ONE_VALUE;

    @Override
    public int index()
    {
      // With n EventType constants, THREAD_PERCENT is n, QUEUE_PERCENT n+1 and FIXED_ONE_VALUE
      // n+2, so no item index collides with an event index.
      return this.ordinal() + ThreadPoolMetricsEnum.EVENT_LAST_OFFSET;
    }

  }
}
