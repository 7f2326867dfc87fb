/*
 * Declares the identity contracts for metrics: a key known only by its name, with a default whose
 * toString returns that name, and an enum-like type that also exposes an array index.
 */
package com.ai.aif.csf.thread.pool.metric;

/**
 * 
 * 指标信息标识
 *
 */
public interface Metrics
{
  /**
   * 指标Key
   */
  public interface MetricKey
  {
    public String name();

    /**
     * 默认指标Key,以名称标识
     */
    public class MetricKeyDefault implements MetricKey
    {
      private final String name;

      public MetricKeyDefault(String name)
      {
        this.name = name;
      }

      @Override
      public String name()
      {
        return name;
      }

      @Override
      public String toString()
      {
        return name;
      }
    }
  }

  /**
   * 带有指标数组下标的枚举
   */
  public interface IndexedEnum
  {
    public int index();

    public String name();
  }
}
