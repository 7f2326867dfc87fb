/*
 * Waits half the caller's timeout for a permit; integer division turns 1501 into 750.
 */
package com.ai.aif.csf.thread.pool.control;

/**
 * 等待接口超时时间一半的限流策略
 * 
 */
public class HalfLimitStrategy extends AbstractLimitStrategy
{

  public HalfLimitStrategy(int volume)
  {
    super(volume);
  }

  @Override
  public long getWaitTime(long timeoutByApi)
  {
    return timeoutByApi / 2L;
  }

}
