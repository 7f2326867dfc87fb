/*
 * Resolves the settings of one worker pool and exposes them as typed values with fallbacks.
 * getInstance picks the source. The default pool key gets a map-backed element filled from the
 * server's thread count and queue length, while any other key is looked up in the server's thread
 * pool configuration. Each accessor reads a named property from that element and falls back to a
 * built-in default when the value is blank or cannot be parsed. The static pool count is taken
 * from the configuration the first time a configured pool is resolved.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.config.ServerConfig;
import com.ai.aif.csf.common.config.parser.CsfConfigParser;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.log4x.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池运行参数
 * 可以配置的参数
 * <p>
 * 线程池参数
 * 参数名称 											默认值
 * <p>
 * corePoolSize                                 可用CPU核数*2
 * maximumPoolSize                              可用CPU核数*2
 * queueSize                                    10
 * queueSizeReject                              默认等于队列长度
 * metrics.enabled								false
 * metrics.window.seconds						5
 */
public class ThreadPoolProperties {
    private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolProperties.class);

    /**
     * 默认线程池大小
     */
    private static final int DEFAULT_CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * 默认的队列长度
     */
    private static final int DEFAULT_QUEUE_SIZE = 10;

    /**
     * 线程名称模板
     */
    public static final String NAME_TEMPLATE = "grp%s";

    /**
     * Property names read from the element. The default pool's element is filled only with the
     * first four, so the metrics keys always fall back to their defaults there.
     */
    private final static String CORE_POOL_SIZE = "corePoolSize";
    private final static String MAXIMUM_POOL_SIZE = "maximumPoolSize";
    private final static String QUEUE_SIZE = "queueSize";
    private final static String QUEUE_SIZE_REJECT = "queueSizeReject";
    private static final String METRICS_ENABLED = "metrics.enabled";
    private static final String METRICS_WINDOW_SECONDS = "metrics.window.seconds";

    /**
     * Guards a single write of POOL_NUMBERS. The count stays 1 until a configured pool is resolved
     * and is not updated by later lookups of other keys.
     */
    private static final AtomicBoolean POOL_NUM_SETED = new AtomicBoolean(false);
    private static int POOL_NUMBERS = 1;

    private CsfConfigParser.Element properties;

    /**
     * 当前线程池的数量
     */
    public static int poolNumbers() {
        return POOL_NUMBERS;
    }

    /**
     * 获取线程池参数实现
     */
    public static ThreadPoolProperties getInstance(ThreadPoolKey threadPoolKey) throws CsfException {
        CsfConfigParser.Element element = null;
        // The default key never touches the pool configuration, so it works even when that section
        // is absent. Core and maximum size share one value, and the reject threshold equals the
        // queue length.
        if (ThreadPoolKeySelector.DEFAULT_KEY.equals(threadPoolKey.name())) {
            DefaultElement defaultElement = new DefaultElement();
            String threadNum = ServerConfig.getInstance().getThreadNum();//线程数量
            String queueLength = ServerConfig.getInstance().getQueueLength();//队列长度
            defaultElement.setProperty(CORE_POOL_SIZE, threadNum);
            defaultElement.setProperty(MAXIMUM_POOL_SIZE, threadNum);
            defaultElement.setProperty(QUEUE_SIZE, queueLength);
            defaultElement.setProperty(QUEUE_SIZE_REJECT, queueLength);
            element = defaultElement;
        } else {//配置线程池
            CsfConfigParser.Configuration configuration = ServerConfig.getInstance().getThreadPoolsInfo();
            if (configuration == null) {
                throw new CsfException(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR, threadPoolKey.name());
            }
            if (POOL_NUM_SETED.compareAndSet(false, true)) {
                POOL_NUMBERS = configuration.elementSize();
            }
            element = configuration.getElement(threadPoolKey.name());
        }
        // Both branches reach this check. For a configured key, null means no element has that
        // name.
        if (element == null) {
            throw new CsfException(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR, threadPoolKey.name());
        }
        return new ThreadPoolProperties(element);
    }

    /**
     * In-memory element whose name is always the default key. Properties that were never set read
     * back as null.
     */
    static class DefaultElement extends CsfConfigParser.Element {
        private Map<String, String> properties = new HashMap<>();

        @Override
        public String getName() {
            return ThreadPoolKeySelector.DEFAULT_KEY;
        }

        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }

        public void setProperty(String key, String value) {
            properties.put(key, value);
        }
    }

    private ThreadPoolProperties(CsfConfigParser.Element element) {
        this.properties = element;
    }

    public String threadName() {
        return String.format(NAME_TEMPLATE, properties.getName());
    }


    public int corePoolSize() {
        // Defaults to twice the available processors, e.g. 8 on a 4-processor machine.
        // maximumPoolSize shares this default.
        return blankDefaultInt(CORE_POOL_SIZE, DEFAULT_CORE_POOL_SIZE);
    }

    public int maximumPoolSize() {
        return blankDefaultInt(MAXIMUM_POOL_SIZE, DEFAULT_CORE_POOL_SIZE);
    }

    public int queueSize() {
        return blankDefaultInt(QUEUE_SIZE, DEFAULT_QUEUE_SIZE);
    }

    public Long keepAliveTimeMinutes() {
        // Fixed at zero; no property is read.
        return 0L;
    }

    public int queueSizeRejectionThreshold() {
        // An unset threshold follows queueSize(), which may itself be the default 10, so with
        // nothing configured both are 10.
        return blankDefaultInt(QUEUE_SIZE_REJECT, queueSize());
    }

    public boolean metricsEnabled() {
        return blankDefaultBoolean(METRICS_ENABLED, false);
    }


    public int metricsWindowSeconds() {
        int value = blankDefaultInt(METRICS_WINDOW_SECONDS, 5);
        // Clamped to at least 2: unset gives 5, and a configured 1 or 0 gives 2.
        return value < 2 ? 2 : value;
    }


    /**
     * Blank values return the default silently. Text such as 12a fails parseInt, is logged with
     * the pool name and key, and returns the default. Negative numbers parse and come back
     * unchanged.
     */
    private int blankDefaultInt(String name, int defaultValue) {
        String value = properties.getProperty(name);
        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                LOGGER.error("线程池{}配置{}没有生效，使用默认{}", properties.getName(), name, defaultValue);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private boolean blankDefaultBoolean(String name, boolean defaultValue) {
        String value = properties.getProperty(name);
        if (StringUtils.isNotBlank(value)) {
            try {
                // Boolean.valueOf yields true only for "true" in any letter case. Other non-blank
                // text such as yes yields false rather than the default.
                return Boolean.valueOf(value);
            } catch (Exception e) {
                LOGGER.error("线程池{},配置{},没有生效，使用默认{}", properties.getName(), name, defaultValue);
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
