/*
 * Default flush plugin that only writes each metrics bucket to the debug log and does nothing when
 * debug is off. The line holds server name, ip, port and pool name, then each event type's raw
 * value and each item type's value passed through MetricsUtil.formattedDecimalToPercentage, both
 * read from values at the enum's index().
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.metric.Metrics;
import com.ai.aif.csf.thread.pool.metric.utils.MetricsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolEventFlushDefaultPlugin implements ThreadPoolEventFlushPlugin {

    private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolEventFlushDefaultPlugin.class);

    @Override
    public void push(String serverName, String ip, String port, String poolName, float[] values,
                     Metrics.IndexedEnum[] eventTypes, Metrics.IndexedEnum[] itemTypes) {
        if (LOGGER.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("serverName:").append(serverName);
            sb.append(",ip:").append(ip);
            sb.append(",port:").append(port);

            sb.append(",poolName:").append(poolName).append(";");

            // Every enum index() must fall inside values or this throws; each entry, the last
            // included, ends with a comma.
            for (Metrics.IndexedEnum indexEnum : eventTypes) {
                sb.append(indexEnum.name()).append(":").append(values[indexEnum.index()])
                        .append(",");
            }

            for (Metrics.IndexedEnum indexEnum : itemTypes) {
                sb.append(indexEnum.name()).append(":")
                        .append(MetricsUtil.formattedDecimalToPercentage(values[indexEnum.index()])).append(",");
            }
            LOGGER.debug(sb.toString());
        }
    }

}
