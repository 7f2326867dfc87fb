/*
 * Holds a string constant for recognising the Windows operating system; interface fields are
 * implicitly public static final.
 */
package com.ai.aif.csf.thread.pool.utils;

public interface Strings {
    /**
     * WINDOW操作系统
     */
    String OS_WIN = "win";
}
