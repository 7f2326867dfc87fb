/*
 * Caps concurrent work with a fair semaphore sized to a fixed volume: a caller takes a permit
 * through tryAcquire, which waits as long as the subclass's getWaitTime returns, and gives it back
 * through release. usedPermits reports volume minus the permits still free, so volume 10 with 3
 * free gives 7.
 */
package com.ai.aif.csf.thread.pool.control;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLimitStrategy implements ConcurrentLimitStrategy
{
  private static transient Logger LOGGER = LoggerFactory.getLogger(AbstractLimitStrategy.class);
  protected Semaphore concurrentSemaphore;
  private int volume;

  public AbstractLimitStrategy(int volume)
  {
    this.volume = volume;
    this.concurrentSemaphore = new Semaphore(volume, true);
  }

  @Override
  public int volume()
  {
    return volume;
  }
  
  @Override
  public int usedPermits(){
    return volume - concurrentSemaphore.availablePermits();
  }

  /**
   * 获得服务定义的过期时间
   * 
   * @param timeoutByApi
   * @return
   */
  public abstract long getWaitTime(long timeoutByApi);
  
  @Override
  public boolean tryAcquire(long timeout)
  {
    // Starts true so that an interrupted wait still admits the caller, even though no permit was
    // taken in that case.
    boolean result = true;
    try
    {
      result = concurrentSemaphore.tryAcquire(getWaitTime(timeout), TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ex)
    {
      // 等待被中断时视为放行
      result = true;
    }
    return result;
  }

  @Override
  public void release()
  {
    if(LOGGER.isTraceEnabled()){
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      for(StackTraceElement e: elements){
        LOGGER.debug("释放信号位置"+e);
      }
    }
    concurrentSemaphore.release();
  }

}
