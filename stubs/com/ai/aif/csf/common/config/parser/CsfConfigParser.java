package com.ai.aif.csf.common.config.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the CSF framework's configuration parser: the thread pool part of the server's settings,
 * read from the keys csf.threadpools.selectImpl and csf.threadpool.&lt;name&gt;.&lt;property&gt;.
 */
public class CsfConfigParser {
    private static final String POOL_PREFIX = "csf.threadpool.";
    private static final String SELECT_IMPL = "csf.threadpools.selectImpl";

    /**
     * The thread pools configured in the given settings, or null when there are none.
     */
    public static Configuration parseThreadPools(Properties settings) {
        Configuration configuration = new Configuration();
        configuration.selectImpl = settings.getProperty(SELECT_IMPL);
        for (String key : settings.stringPropertyNames()) {
            int dot = key.indexOf('.', POOL_PREFIX.length());
            if (!key.startsWith(POOL_PREFIX) || dot < 0) {
                continue;
            }
            String name = key.substring(POOL_PREFIX.length(), dot);
            Element element = configuration.elements.get(name);
            if (element == null) {
                element = new Element();
                element.name = name;
                configuration.elements.put(name, element);
            }
            element.properties.put(key.substring(dot + 1), settings.getProperty(key).trim());
        }
        return configuration.selectImpl == null && configuration.elements.isEmpty() ? null : configuration;
    }

    public static class Configuration {
        private String selectImpl;
        private final Map<String, Element> elements = new TreeMap<String, Element>();

        public String selectImpl() {
            return selectImpl;
        }

        public int elementSize() {
            return elements.size();
        }

        public Element getElement(String name) {
            return elements.get(name);
        }

        public Map<String, Element> elements() {
            return elements;
        }
    }

    public static class Element {
        private String name;
        private final Map<String, String> properties = new HashMap<String, String>();

        public String getName() {
            return name;
        }

        public String getProperty(String name) {
            return properties.get(name);
        }

        public String getExpression() {
            return getProperty("expression");
        }
    }
}
