/*
 * Lets a thread pool obtain its worker threads through a plugin interface. The nested Factory asks
 * a PluginSpiExtendFactory for the plugin under the key "csf" and hands it a Func0 that creates
 * WorkThreadPluginDefault. That default's build wraps the command in a DefaultThread, which
 * behaves as a plain Thread.
 */
package com.ai.aif.csf.thread.pool.plugin;

import rx.functions.Func0;

/**
 * 管理线程池工作线程接口，实现此接口可代码生成工作线程，需要通过SPI方式进行暴露！
 */
public interface WorkThreadPlugin {
    /**
     * 生成工作线程
     *
     * @param command 执行方法
     * @return 工作线程
     */
    Thread build(Runnable command);

    /**
     * 工厂方法
     */
    class Factory{
        /**
         * Key passed to getPlugin on every get call.
         */
        private static final String DEFAULT = "csf";

        /**
         * 线程池工作线程插件工厂
         */
        private static final PluginSpiExtendFactory<WorkThreadPlugin> PLUGIN_FACTORY = new PluginSpiExtendFactory<>(WorkThreadPlugin.class,
                new Func0<WorkThreadPlugin>() {
                    @Override
                    public WorkThreadPlugin call() {
                        return new WorkThreadPluginDefault();
                    }
                });

        /**
         * Each call goes through PLUGIN_FACTORY, so callers never construct plugins themselves.
         */
        public static WorkThreadPlugin get(){
            return PLUGIN_FACTORY.getPlugin(DEFAULT);
        }
    }

    /**
     * 线程池工作线程默认实现
     */
    class WorkThreadPluginDefault implements WorkThreadPlugin{

        @Override
        public Thread build(Runnable command) {
            // DefaultThread adds no behaviour, so the thread simply runs command when started.
            return new DefaultThread(command);
        }
    }

    /**
     * 线程池工作线程默认对象
     */
    class DefaultThread extends Thread{
        public DefaultThread(Runnable command) {
            super(command);
        }
    }
}
