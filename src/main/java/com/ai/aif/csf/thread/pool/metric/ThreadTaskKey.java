package com.ai.aif.csf.thread.pool.metric;

/**
 * 
 * 服务key
 *
 */
public interface ThreadTaskKey extends Metrics.MetricKey
{

}
