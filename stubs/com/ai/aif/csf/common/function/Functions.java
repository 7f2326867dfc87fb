package com.ai.aif.csf.common.function;

/**
 * Stand-in for the CSF framework's numeric helpers.
 */
public class Functions {
    /**
     * part as a percentage of total (0 when total is not positive)
     */
    public static double percentage(long part, long total) {
        return total > 0 ? part * 100.0 / total : 0;
    }
}
