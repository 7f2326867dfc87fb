/*
 * Non-instantiable holder for the shared 0.7 thread-usage threshold constant.
 */
package com.ai.aif.csf.thread.pool;

public class Version {
    private Version(){}
    /**
     * 线程池阀值 70% 线程使用
     */
    public static final float THREAD_USED_LOG_THRESHOLD = 0.7f;
}
