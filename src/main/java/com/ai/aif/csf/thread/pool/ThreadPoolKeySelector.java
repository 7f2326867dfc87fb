/*
 * Picks the thread-pool key for a service call. Factory lazily builds one shared selector. If the
 * server config names a class that extends AbstractThreadPoolKeySelector, that class is
 * instantiated and configured; an absent config, the wrong type or a listed loading failure falls
 * back to ThreadPoolKeyDefaultSelector. A selector first extracts a raw value with select, then
 * passes it to an ExpressionChain, which maps it to a configured pool name by testing each pool's
 * expression with the subclass's ExpressionFunc. The default selector reads opRegionCode from the
 * system parameters and replaces blank values with "default".
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.config.ServerConfig;
import com.ai.aif.csf.common.config.parser.CsfConfigParser;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.ClassTools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ThreadPoolKeySelector {

    String BILLID = "billId";
    String OPR_EGION_CODE = "opRegionCode";
    /**
     * Returned whenever no usable key can be derived: null parameter maps or a blank selector
     * result.
     */
    String DEFAULT_KEY = "default";

    public String selectKey(String serviceCode, Map busiParam, Map sysParam);

    public void config(CsfConfigParser.Configuration configuration);

    public static class Factory {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(Factory.class);

        /**
         * volatile is needed for the double-checked locking in getInstance, so other threads see a
         * fully constructed selector.
         */
        private static volatile ThreadPoolKeySelector INSTANCE;

        public static ThreadPoolKeySelector getInstance() {
            if (INSTANCE == null) {
                synchronized (Factory.class) {
                    if (INSTANCE == null) {
                        // Built once and cached, including the fallback, so a later config change
                        // is not picked up.
                        INSTANCE = buildNew();
                    }
                }
            }
            return INSTANCE;
        }

        private static ThreadPoolKeySelector buildNew() {
            // 如果读不到配置或加载失败，则返回默认
            String threadPoolKeySelectImpl = "";
            try {
                CsfConfigParser.Configuration configuration = ServerConfig
                        .getInstance().getThreadPoolsInfo();
                if (configuration != null
                        && StringUtils.isNotBlank(configuration.selectImpl())) {
                    threadPoolKeySelectImpl = configuration.selectImpl();
                    Class<?> clazz = ClassTools.loadClass(threadPoolKeySelectImpl);
                    // The class must extend the abstract base; a class that only implements
                    // ThreadPoolKeySelector is rejected and the default is used.
                    if (AbstractThreadPoolKeySelector.class
                            .isAssignableFrom(clazz)) {
                        LOGGER.error("使用自定义ThreadPoolKeySelector:{}作为线程池选择器",
                                threadPoolKeySelectImpl);
                        ThreadPoolKeySelector selector = (ThreadPoolKeySelector) clazz
                                .newInstance();
                        // config builds an ExpressionChainImpl from the configuration and the
                        // subclass's provideFunc, so the selector is ready before it is returned.
                        selector.config(configuration);
                        return selector;
                    } else {
                        LOGGER.error(
                                "自定义ThreadPoolKeySelector:{}不是{}的子类，将使用系统默认:{}",
                                threadPoolKeySelectImpl,
                                AbstractThreadPoolKeySelector.class.getName(),
                                ThreadPoolKeyDefaultSelector.class.getName());
                    }
                }
                // Reached both when nothing is configured and when the configured class has the
                // wrong type, so the second case logs two messages.
                LOGGER.error("自定义ThreadPoolKeySelector没有配置，将使用系统默认:{}",
                        ThreadPoolKeyDefaultSelector.class.getName());
            } catch (CsfException e) {
                LOGGER.error("自定义ThreadPoolKeySelector加载失败，原因{}，将使用系统默认:{}", e,
                        ThreadPoolKeyDefaultSelector.class.getName());
            } catch (ClassNotFoundException e) {
                LOGGER.error("自定义ThreadPoolKeySelector：{}找不到，将使用系统默认:{}",
                        threadPoolKeySelectImpl,
                        ThreadPoolKeyDefaultSelector.class.getName());
            } catch (IllegalAccessException e) {
                LOGGER.error(
                        "创建ThreadPoolKeySelector:{}实例失败，原因:{}，将使用系统默认:{}",
                        threadPoolKeySelectImpl, e,
                        ThreadPoolKeyDefaultSelector.class.getName());
            } catch (InstantiationException e) {
                LOGGER.error(
                        "创建ThreadPoolKeySelector:{}实例失败，原因:{}，将使用系统默认:{}",
                        threadPoolKeySelectImpl, e,
                        ThreadPoolKeyDefaultSelector.class.getName());
            }
            // Every caught failure ends here. Exceptions not caught above, such as runtime
            // exceptions thrown by config, propagate to the caller of getInstance.
            return new ThreadPoolKeyDefaultSelector();
        }
    }

    static abstract class AbstractThreadPoolKeySelector implements
            ThreadPoolKeySelector {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(AbstractThreadPoolKeySelector.class);
        /**
         * Set either by config or by configChain; one of them must run before selectKey is called
         * with non-null maps.
         */
        private ExpressionChain chain;

        @Override
        public void config(CsfConfigParser.Configuration config) {
            chain = new ExpressionChainImpl(config, provideFunc());
        }

        protected void configChain(ExpressionChain chain){
            this.chain = chain;
        }

        @Override
        public String selectKey(String serviceCode, Map busiParam, Map sysParam) {
            // The null check runs before select, so subclass select implementations can assume
            // both maps are non-null.
            if (busiParam == null || sysParam == null) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("业务参数:{},系统参数:{}，其中有空值，返回默认线程池标识:{}",
                            busiParam, sysParam, DEFAULT_KEY);
                }
                return DEFAULT_KEY;
            }
            String result = select(serviceCode, busiParam, sysParam);
            // For example, select returns "571"; the chain turns it into the matching pool name,
            // "default" if it is blank, or "571" itself if nothing matches.
            return chain.match(result);
        }

        public abstract String select(String serviceCode, Map busiParam,
                Map sysParam);

        public abstract ExpressionFunc provideFunc();

    }

    /**
     * 默认key选择器
     *
     */
    static class ThreadPoolKeyDefaultSelector extends AbstractThreadPoolKeySelector {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(ThreadPoolKeyDefaultSelector.class);

        public ThreadPoolKeyDefaultSelector() {
            // Installs its own chain, so this selector works without config; Factory's fallback
            // never calls config on it. Calling config would build an ExpressionChainImpl with a
            // null func, which behaves the same way.
            super.configChain(new ExpressionChain() {
                @Override
                public String match(String input) {
                    if (StringUtils.isBlank(input)) {
                        if (LOGGER.isErrorEnabled()) {
                            LOGGER.error("选择器选择结果:{} 为空值，返回默认线程池标识:{}",
                                    input, DEFAULT_KEY);
                        }
                        return DEFAULT_KEY;
                    } else {
                        return input;
                    }
                }
            });
        }

        @Override
        public String select(String serviceCode, Map busiParam, Map sysParam) {
            // A missing key gives null, which the chain maps to "default"; a non-String value
            // fails this cast.
            return (String) sysParam.get(ThreadPoolKeySelector.OPR_EGION_CODE);
        }

        @Override
        public ExpressionFunc provideFunc() {
            // With a null func, ExpressionChainImpl returns the selector result unchanged.
            return null;
        }
    }

    static interface ExpressionFunc {
        /**
         * 判断选择器结果是否匹配线程池配置中的表达式
         * 
         * @param input
         * @param expression
         * @return
         */
        boolean match(String input, String expression);
    }

    static interface ExpressionChain {
        String match(String input);
    }

    static class ExpressionChainImpl implements ExpressionChain {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(ExpressionChain.class);

        /**
         * Maps a selector result to its matched pool name. Only matches are stored and entries are
         * never removed, so an unmatched input rescans every element on each call.
         */
        private final ConcurrentHashMap<String, String> cacheMapping = new ConcurrentHashMap<String, String>();
        private final CsfConfigParser.Configuration configuration;

        private final ExpressionFunc func;

        public ExpressionChainImpl(CsfConfigParser.Configuration configuration,
                ExpressionFunc func) {
            this.configuration = configuration;
            this.func = func;
        }

        @Override
        public String match(String input) {

            if (StringUtils.isBlank(input)) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("选择器选择结果:{} 为空值，返回默认线程池标识:{}", input,
                            DEFAULT_KEY);
                }
                return DEFAULT_KEY;
            } else {
                // 如果没有匹配函数，则直接返回选择器结果
                if (this.func == null) {
                    return input;
                }
                // 先从缓存中搜索是否匹配
                String poolName = cacheMapping.get(input);
                if (StringUtils.isNotBlank(poolName)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("选择器结果{}命中缓存{}", input, poolName);
                    }
                    return poolName;
                }
                // 循环通过表达式匹配
                Map<String, CsfConfigParser.Element> elements = configuration
                        .elements();
                // The iteration order of the configuration's elements decides which pool wins when
                // several expressions match the input; putIfAbsent keeps the first name stored for
                // that input.
                for (Map.Entry<String, CsfConfigParser.Element> entry : elements
                        .entrySet()) {
                    CsfConfigParser.Element element = entry.getValue();
                    String expression = element.getExpression();
                    poolName = element.getName();
                    // Elements that lack an expression or a name are skipped, not treated as
                    // matches.
                    if (StringUtils.isNotBlank(expression)
                            && StringUtils.isNotBlank(poolName)) {
                        boolean result = this.func.match(input,
                                expression);
                        if (result) {
                            cacheMapping.putIfAbsent(input, poolName);
                            return poolName;
                        }
                    }
                }
                // With no match, the raw input itself is used as the pool key, not DEFAULT_KEY.
                return input;
            }
        }
    }
}
