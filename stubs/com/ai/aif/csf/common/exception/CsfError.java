package com.ai.aif.csf.common.exception;

/**
 * Stand-in for the CSF framework's error codes: only the codes this module raises.
 * Each message pattern takes the arguments its callers pass as {0}, {1}...
 */
public enum CsfError {
    SERVER_THREAD_POOL_REJECT_ERROR("CSF-THREAD-0001", "线程池{0}队列已满，拒绝请求"),
    SERVER_THREAD_POOL_SUBMIT_ERROR("CSF-THREAD-0002", "任务{0}提交线程池失败，原因:{1}"),
    SERVER_THREAD_POOL_CONFIG_ERROR("CSF-THREAD-0003", "线程池{0}没有配置"),
    SERVER_THREAD_POOL_SHUT_DOWN("CSF-THREAD-0004", "线程池已经关闭"),
    SERVER_THREAD_CONCURRENT_LIMIT("CSF-THREAD-0005", "任务{0}并发数超过限制{1}(线程池最大线程数{2})");

    private final String code;
    private final String pattern;

    CsfError(String code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public String code() {
        return code;
    }

    String pattern() {
        return pattern;
    }
}
