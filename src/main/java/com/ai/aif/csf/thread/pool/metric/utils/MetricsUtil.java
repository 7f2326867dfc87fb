/*
 * Static helper that turns a fraction into two-decimal percentage text with Locale.ROOT, so the
 * output does not depend on the default locale.
 */
package com.ai.aif.csf.thread.pool.metric.utils;

import java.util.Locale;

public class MetricsUtil {

    private MetricsUtil() {
    }

    /**
     * 小数转为百分比文本,如0.756f为75.60%
     */
    public static String formattedDecimalToPercentage(float decimal) {
        return String.format(Locale.ROOT, "%.2f%%", decimal * 100);
    }
}
