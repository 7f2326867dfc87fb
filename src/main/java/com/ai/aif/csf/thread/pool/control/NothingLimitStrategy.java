/*
 * Unlimited strategy: acquisition always succeeds, release does nothing, no permits are counted,
 * and volume -1 marks that there is no limit.
 */
package com.ai.aif.csf.thread.pool.control;

/**
 * 对于不限流场景
 * 
 */
public class NothingLimitStrategy implements ConcurrentLimitStrategy
{

  @Override
  public int volume()
  {
    return -1;
  }

  @Override
  public boolean tryAcquire(long timeoutByApi)
  {
    return true;
  }

  @Override
  public void release()
  {
  }


  @Override
  public int usedPermits()
  {
    return 0;
  }

}
