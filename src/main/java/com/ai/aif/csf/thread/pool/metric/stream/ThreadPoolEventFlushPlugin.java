/*
 * Contract for sinks that receive one metrics bucket per window. The nested Factory chooses the
 * implementation through a PluginSpiExtendFactory, keyed by the engine type from the ts.engine
 * system property, and hands that factory a supplier of ThreadPoolEventFlushDefaultPlugin.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.metric.Metrics;
import com.ai.aif.csf.thread.pool.plugin.PluginSpiExtendFactory;

import rx.functions.Func0;

public interface ThreadPoolEventFlushPlugin {
    void push(String serverName, String ip, String port, String poolName, float[] values,
              Metrics.IndexedEnum[] eventTypes, Metrics.IndexedEnum[] itemTypes);

    class Factory {
        public static final String TS_ENGINE_KEY = "ts.engine";
        private static final String TS_ENGINE_DEFAULT = "default";

        /**
         * Read once at class initialization, so later changes to the property have no effect;
         * "default" applies when it is unset.
         */
        private static final String ENGINE_TYPE = System.getProperty(TS_ENGINE_KEY, TS_ENGINE_DEFAULT);
        private static final PluginSpiExtendFactory<ThreadPoolEventFlushPlugin> PLUGIN_FACTORY
                = new PluginSpiExtendFactory<>(ThreadPoolEventFlushPlugin.class,
                new Func0<ThreadPoolEventFlushPlugin>() {
                    @Override
                    public ThreadPoolEventFlushPlugin call() {
                        return new ThreadPoolEventFlushDefaultPlugin();
                    }
                });


        public static ThreadPoolEventFlushPlugin getPlugin() {
            return PLUGIN_FACTORY.getPlugin(ENGINE_TYPE);
        }
    }
}
