package com.ai.aif.csf.common.utils;

/**
 * Stand-in for the CSF framework's string helper; hands on to commons-lang.
 */
public class StringUtils {
    public static boolean isNotBlank(String value) {
        return org.apache.commons.lang.StringUtils.isNotBlank(value);
    }
}
