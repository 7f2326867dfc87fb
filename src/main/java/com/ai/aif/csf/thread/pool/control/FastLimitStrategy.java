/*
 * Waits a fixed time in milliseconds for a permit, read once from the system property
 * csf.concurrent.fast.limit.timeout with a default of 100, whatever timeout the caller passes.
 */
package com.ai.aif.csf.thread.pool.control;

/**
 * 优先采用快速失败策略的限流
 * 
 * 默认采用快速失败策略
 */
public class FastLimitStrategy extends AbstractLimitStrategy
{
  private static final String TIME_OUT_VALUE =  System.getProperty("csf.concurrent.fast.limit.timeout", "100");
  private final long staticTimeOut = Long.valueOf(TIME_OUT_VALUE);

  public FastLimitStrategy(int volume)
  {
    super(volume);
  }

  @Override
  public long getWaitTime(long timeoutByApi)
  {
    return staticTimeOut;
  }

}
