package com.ai.aif.csf.common.config;

import com.ai.aif.csf.common.config.parser.CsfConfigParser;
import com.ai.aif.csf.common.exception.CsfException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the CSF server's configuration, read once: the file named by the system property csf.config,
 * else csf.properties on the classpath; with neither, nothing is set.
 */
public class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();

    private final Properties settings = new Properties();
    private final CsfConfigParser.Configuration threadPools;

    private ServerConfig() {
        String path = System.getProperty("csf.config");
        try (InputStream in = path != null ? new FileInputStream(path)
                : ServerConfig.class.getClassLoader().getResourceAsStream("csf.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the CSF configuration " + path, e);
        }
        threadPools = CsfConfigParser.parseThreadPools(settings);
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public String getThreadNum() {
        return settings.getProperty("csf.server.threadNum");
    }

    public String getQueueLength() {
        return settings.getProperty("csf.server.queueLength");
    }

    public CsfConfigParser.Configuration getThreadPoolsInfo() throws CsfException {
        return threadPools;
    }
}
