/*
 * Resolves a plugin of one type by name and caches one instance per name. getPlugin reads the
 * concurrent map, and on a miss it loads under a lock. load scans every META-INF/services resource
 * for the type on the context class loader, takes the first one that defines the name, and
 * instantiates that class. If no resource defines the name, or any step fails, it falls back to
 * the default supplier.
 */
package com.ai.aif.csf.thread.pool.plugin;

import com.ai.aif.csf.common.utils.ClassTools;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func0;

/**
 * 插件SPI扩展工厂：从classpath中的META-INF/services/接口全名文件里按"名称=实现类"查找插件，
 * 找不到时使用默认插件，每个名称只创建一个实例
 */
public class PluginSpiExtendFactory<T> {
    private static transient Logger LOGGER = LoggerFactory.getLogger(PluginSpiExtendFactory.class);
    private static final String SPI_DIRECTORY = "META-INF/services/";

    private final Class<T> pluginType;
    private final Func0<T> defaultPlugin;
    private final ConcurrentHashMap<String, T> plugins = new ConcurrentHashMap<String, T>();

    public PluginSpiExtendFactory(Class<T> pluginType, Func0<T> defaultPlugin) {
        this.pluginType = pluginType;
        this.defaultPlugin = defaultPlugin;
    }

    public T getPlugin(String name) {
        T plugin = plugins.get(name);
        // The unlocked read serves cached plugins; the re-check under the lock ensures concurrent
        // first calls for one name create only one instance.
        if (plugin == null) {
            synchronized (this) {
                plugin = plugins.get(name);
                if (plugin == null) {
                    // The fallback default is cached as well, so a name whose load failed is not
                    // retried on later calls.
                    plugins.putIfAbsent(name, load(name));
                    plugin = plugins.get(name);
                }
            }
        }
        return plugin;
    }

    private T load(String name) {
        String className = null;
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                    .getResources(SPI_DIRECTORY + pluginType.getName());
            // The scan stops at the first resource that defines the name, so classpath order
            // decides between duplicate definitions.
            while (className == null && urls.hasMoreElements()) {
                Properties spi = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    spi.load(in);
                }
                className = spi.getProperty(name);
            }
            if (className != null) {
                // newInstance needs an accessible no-arg constructor, and cast throws if the class
                // is not of the plugin type. Either failure is caught below and leads to the
                // default plugin.
                T plugin = pluginType.cast(ClassTools.loadClass(className.trim()).newInstance());
                LOGGER.info("{}使用SPI插件{}:{}", pluginType.getName(), name, className);
                return plugin;
            }
        } catch (Exception e) {
            LOGGER.error("{}插件{}:{}加载失败，使用默认插件", pluginType.getName(), name, className, e);
        }
        return defaultPlugin.call();
    }
}
