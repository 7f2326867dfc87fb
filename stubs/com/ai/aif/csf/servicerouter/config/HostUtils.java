package com.ai.aif.csf.servicerouter.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the CSF service router's host settings: this machine's local address and the system
 * property csf.server.port.
 */
public class HostUtils {
    public static String getCsfHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getCsfHostPort() {
        return System.getProperty("csf.server.port");
    }
}
