package com.ai.aif.csf.common.utils;

/**
 * Stand-in for the CSF framework's class loading helper.
 */
public class ClassTools {
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : ClassTools.class.getClassLoader());
    }
}
