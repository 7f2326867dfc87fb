/*
 * Maps the optional type text from the limit pattern to a strategy, matching FAST or HALF
 * case-insensitively; null or unrecognised text falls back to FastLimitStrategy with the same
 * volume.
 */
package com.ai.aif.csf.thread.pool.control;

/**
 * 策略类型枚举
 * 
 */
public enum LimitStrategyType
{
  FAST, HALF;
  /**
   * 从指定的元素和容量 构建出合适的限流策略
   * 
   * @param type
   * @param volume
   * @return
   */
  public static ConcurrentLimitStrategy from(String type, int volume)
  {
    //如果配置正确以配置的值为准， 
    if (FAST.name().equalsIgnoreCase(type))
    {
      return new FastLimitStrategy(volume);
    }
    if (HALF.name().equalsIgnoreCase(type))
    {
      return new HalfLimitStrategy(volume);
    }
    //未配置或配置无法识别时采用快速失败策略
    return new FastLimitStrategy(volume);
  }

}
