/*
 * Builds the concurrency limit strategy for one key from a "percent[,type]" string. The percent
 * times maxThreadPoolSize, rounded, becomes the volume, and the optional type picks the strategy
 * through LimitStrategyType.
 */
package com.ai.aif.csf.thread.pool.control;

import com.ai.aif.csf.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 并发限流策略工厂
 * 
 *
 */
public class ConcurrentLimitStrategyFactory
{
  private static transient Logger LOGGER = LoggerFactory.getLogger(ConcurrentLimitStrategyFactory.class);

  public static ConcurrentLimitStrategy create(String key, String strategy, int maxThreadPoolSize)
  {
    if (StringUtils.isNotBlank(strategy))
    {
      try
      {
        // Example: "0.5,half" with maxThreadPoolSize 20 gives round(0.5*20)=10 permits and type
        // "half", while "0.5" alone leaves the type null.
        String[] items = strategy.trim().split(",");
        // 一定有的是百分比
        Float limitPercent = Float.valueOf(items[0]);
        // 计算的大小用于创建信号量
        int volume = Math.round(limitPercent * maxThreadPoolSize);
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("初始化" + key + "并发控制策略,并发线程限制容量" + volume);
        }
        // 第二项为可选的策略类型
        String type = items.length > 1 ? items[1] : null;
        return LimitStrategyType.from(type, volume);
      }
      catch (NumberFormatException nExp)
      {
        // A non-numeric percentage is only logged, and control falls through to the unlimited
        // strategy below.
        LOGGER.error(String.format("限制比例%s格式不准确，必须是 Float类型[,Fast] 的字符串,最终并发策略为不限制", strategy));
      }
    }
    return new NothingLimitStrategy();
  }
}
