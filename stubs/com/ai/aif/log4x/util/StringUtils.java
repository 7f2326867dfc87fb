package com.ai.aif.log4x.util;

/**
 * Stand-in for the log4x module's string helper; hands on to commons-lang.
 */
public class StringUtils {
    public static boolean isNotBlank(String value) {
        return org.apache.commons.lang.StringUtils.isNotBlank(value);
    }
}
