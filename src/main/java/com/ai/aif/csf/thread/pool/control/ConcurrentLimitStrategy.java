package com.ai.aif.csf.thread.pool.control;

/**
 * 并发请求限流策略， 用于限制某个服务接口对应的的并发请求量
 * 
 *
 */
public interface ConcurrentLimitStrategy
{
  /**
   * Capacity of the limit in permits; NothingLimitStrategy returns -1 to mean no limit.
   */
  public int volume();
  
  public int usedPermits();

  /**
   * 尝试获得一个信号量
   * @param timeoutByApi
   * @return true 表示成功，false 表示失败
   */
  public boolean tryAcquire(long timeoutByApi);

  /**
   * 释放信号量
   */
  public void release();
}
