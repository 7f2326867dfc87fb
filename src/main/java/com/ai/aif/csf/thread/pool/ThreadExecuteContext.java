/*
 * Collects one period's metric values for a thread in a flat float array sized for every event
 * type plus every metrics item. Events write 1 at their ordinal, and items write at the index
 * their ItemType reports, either a raw value or a used/all ratio.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent;

public class ThreadExecuteContext {

    private static final ThreadPoolMetricsEnum.ItemType[] THREAD_ITEMS = ThreadPoolMetricsEnum.ItemType
            .values();

    /**
     * @see #THREAD_ITEMS
     */
    private static final int ITEMS_LEN = THREAD_ITEMS.length;

    public static final ThreadTaskEvent.EventType[] EVENT_TYPES = ThreadTaskEvent.EventType
            .values();

    /**
     * @see #EVENT_TYPES
     */
    private static final int EVENT_LEN = EVENT_TYPES.length;

    /**
     * 事件 + 线程指标
     */
    public static final int VALUES_LEN = ITEMS_LEN + EVENT_LEN;

    /**
     * 各指标类型当前时间段的值<br/>
     * <br/>
     * 事件类型的值有两种状态：<br/>
     * 0 - 未发生 <br/>
     * 1 - 已发生 <br/>
     * 线程metrics指标值:<br/>
     * ItemType指定的各metrics值
     */
    private float[] values;

    public ThreadExecuteContext() {
        // Every slot starts at 0, meaning no event has happened and no item has been recorded.
        this.values = new float[VALUES_LEN];
    }

    /**
     * 关联事件（消息）所属事件类型的值，设置为1
     * 
     * @param eventType
     *            事件类型
     */
    public void appendEvent(ThreadTaskEvent.EventType eventType) {
        this.values[eventType.ordinal()] = 1;
    }

    public void appendItem(ThreadPoolMetricsEnum.ItemType itemType, float value) {
        this.values[itemType.index()] = value;
    }

    public void appendItem(ThreadPoolMetricsEnum.ItemType itemType, int usedNum,
            int allNum) {
        if (allNum != 0) {
            // For example, 3 used of 4 gives 0.75; when the total is 0 the slot keeps its earlier
            // value instead of becoming NaN or Infinity.
            this.values[itemType.index()] = (float) usedNum / allNum;
        }
    }

    /**
     * 获取事件类型的值数组
     * 
     * @return
     */
    public float[] values() {
        // Returns the internal array itself, so later appends are visible to the caller and
        // changes by the caller alter this context.
        return values;
    }
}
