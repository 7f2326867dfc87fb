/*
 * Holds constants for the space and tab characters; the private constructor prevents
 * instantiation.
 */
package com.ai.aif.csf.thread.pool.utils;

public class Chars {
    /**
     * 空格
     */
    public static final char WHITE_SPACE_CHAR = ' ';

    /**
     * Tab
     */
    public static final char TAB_CHAR = '\t';

    private Chars(){

    }
}
