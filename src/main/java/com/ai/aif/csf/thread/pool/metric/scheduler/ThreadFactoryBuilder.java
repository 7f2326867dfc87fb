/*
 * Builds thread factories that give each thread a numbered name and a fixed daemon flag; the
 * static method is the only entry point because the builder cannot be instantiated.
 */
package com.ai.aif.csf.thread.pool.metric.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryBuilder {

    private ThreadFactoryBuilder() {
    }

    public static ThreadFactory newFactory(String namePattern, boolean daemoned) {
        return new SelfThreadFactory(namePattern, daemoned);
    }

    static class SelfThreadFactory implements ThreadFactory {
        private String        namePattern;
        private boolean       daemoned;
        /**
         * The counter belongs to each factory and starts at 0, so the first thread of every
         * factory gets number 0.
         */
        protected final AtomicInteger threadNumber = new AtomicInteger(0);

        public SelfThreadFactory(String namePattern, boolean daemoned) {
            this.namePattern = namePattern;
            this.daemoned = daemoned;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // namePattern should hold one integer specifier: with "pool-%d" the threads are named
            // pool-0, pool-1 and so on. A pattern without a specifier gives every thread the same
            // name.
            t.setName(String.format(namePattern, threadNumber.getAndIncrement()));
            t.setDaemon(daemoned);
            return t;
        }
    }
}
