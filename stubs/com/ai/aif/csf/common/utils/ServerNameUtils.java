package com.ai.aif.csf.common.utils;

/**
 * Stand-in for the CSF framework's server name: the system property csf.server.name.
 */
public class ServerNameUtils {
    public static String getServerName() {
        return System.getProperty("csf.server.name");
    }
}
