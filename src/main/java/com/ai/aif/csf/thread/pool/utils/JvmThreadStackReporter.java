/*
 * Writes the current JVM's thread stacks to the error log by running the JDK jstack tool on its
 * own process from a daemon thread. A static flag admits one dump at a time across all instances.
 * A call made while a dump is running returns at once and is dropped, and the flag is reset when
 * the dump ends or fails.
 */
package com.ai.aif.csf.thread.pool.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVM线程栈输出：后台执行jstack，将当前JVM的线程栈写入日志，同一时间只输出一次
 */
public class JvmThreadStackReporter {
    private static transient Logger LOGGER = LoggerFactory.getLogger(JvmThreadStackReporter.class);
    private static final AtomicBoolean DUMPING = new AtomicBoolean(false);

    public void asyncDumpJStack() {
        // compareAndSet lets exactly one of several racing callers start a dump.
        if (!DUMPING.compareAndSet(false, true)) {
            return;
        }
        Thread reporter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dumpJStack();
                } finally {
                    // Resetting the flag in finally means even an Error thrown during the dump
                    // does not block later dumps.
                    DUMPING.set(false);
                }
            }
        }, "csf-jstack-reporter");
        // As a daemon, a hanging jstack reader does not keep the JVM from exiting.
        reporter.setDaemon(true);
        reporter.start();
    }

    private void dumpJStack() {
        // The runtime name usually has the form pid@host, for example 12345@host, which gives
        // 12345.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        String jstack = System.getProperty("os.name").toLowerCase().contains(Strings.OS_WIN) ? "jstack.exe" : "jstack";
        File javaHome = new File(System.getProperty("java.home"));
        File command = new File(javaHome, "bin" + File.separator + jstack);
        if (!command.exists()) {//JDK8的java.home为jre目录
            command = new File(javaHome.getParentFile(), "bin" + File.separator + jstack);
        }
        // If jstack exists in neither location, start throws, and the failure is logged with the
        // path that was tried.
        try {
            // Merging stderr into stdout lets one loop drain all output, so the process cannot
            // stall on an unread error pipe.
            Process process = new ProcessBuilder(command.getPath(), pid).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The output is read to end-of-stream before waitFor, so jstack cannot block on a
                // full pipe while this thread waits for it.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            process.waitFor();
            // toString decodes the captured bytes with the platform default charset.
            LOGGER.error("线程池拒绝请求，JVM线程栈:\n{}", out.toString());
        } catch (Exception e) {
            LOGGER.error("执行{}输出JVM线程栈失败", command, e);
        }
    }
}
