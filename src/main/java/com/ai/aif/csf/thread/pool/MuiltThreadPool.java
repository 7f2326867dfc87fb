/*
 * Routes each submitted task to a worker pool chosen from the task's key and its business and
 * system parameters. Load figures and shutdown are handed straight to the instance's
 * WorkThreadPoolFactory. When a submit fails, the task is marked COMMIT_EXCEPTION and destroyed
 * before the error reaches the caller, so a failed task must not be resubmitted.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;
import com.ai.aif.csf.thread.pool.utils.JvmThreadStackReporter;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程ADT接口
 *
 */
public interface MuiltThreadPool {

    public Future<Map> submit(MuiltPoolTask task) throws CsfException;

    public int getActiveCount();

    public int getQueueSize();
    
    public int getTotalThreadCount();
    
    public int getTotalQueueSize();
    
    public boolean isBusy();

    public void shutdown(long timeout, TimeUnit timeUnit);

    public static class Factory {
        /**
         * Each call returns a fresh instance with its own factory and stack reporter.
         */
        public static MuiltThreadPool newPool() {
            return new DefaultMuiltThreadPool();
        }
    }

    public static class DefaultMuiltThreadPool implements MuiltThreadPool {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(DefaultMuiltThreadPool.class);

        private ThreadPoolKeySelector keySelector = ThreadPoolKeySelector.Factory
                .getInstance();

        private WorkThreadPoolFactory workThreadPoolFactory = new WorkThreadPoolFactory();
        /**
         * Used only to dump thread stacks after a submit is rejected with the pool-reject error
         * code.
         */
        private final JvmThreadStackReporter threadStackReporter = new JvmThreadStackReporter();

        @Override
        public Future<Map> submit(MuiltPoolTask task)
                throws CsfException {
            try {
                // Pool selection runs inside the try, so a failure while choosing a key gets the
                // same cleanup as a failure while submitting.
                return selectPool(task).submit(task);
            } catch (CsfException ex) {
                task.changeState(MuiltPoolTask.TaskState.COMMIT_EXCEPTION);
                task.destroy();
                LOGGER.error("提交异常:", ex);
                // Only a rejection code triggers the asynchronous stack dump; other CsfException
                // codes are just logged and rethrown unchanged.
                if(CsfError.SERVER_THREAD_POOL_REJECT_ERROR.code().equals(ex.getExceptionCode())){
                    threadStackReporter.asyncDumpJStack();
                }
                throw ex;
            } catch (Exception ex) {
                task.changeState(MuiltPoolTask.TaskState.COMMIT_EXCEPTION);
                task.destroy();
                LOGGER.error("提交异常:", ex);
                throw new CsfException(
                        CsfError.SERVER_THREAD_POOL_SUBMIT_ERROR, new Object[] {
                                task.getTaskKey(), ex.getMessage() }, ex);
            }

        }

        private WorkThreadPool selectPool(MuiltPoolTask task)
                throws CsfException {
            // The selector decides from the task key plus busi and sys values, and its result is
            // converted to a ThreadPoolKey that the factory resolves to a WorkThreadPool.
            ThreadPoolKey poolKey = ThreadPoolKeyFactory.asKey(keySelector
                    .selectKey(task.getTaskKey(), task.busi(), task.sys()));
            // The guard skips the displayName call and argument gathering when debug output is
            // off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}使用线程池：{} 业务参数:{}, 系统参数:{}",
                        task.getTaskKey(), poolKey.displayName(), task.busi(),
                        task.sys());
            }
            return this.workThreadPoolFactory.getInstance(poolKey);
        }

        @Override
        public int getActiveCount() {
            return this.workThreadPoolFactory.getActiveCount();
        }

        @Override
        public int getQueueSize() {
            return this.workThreadPoolFactory.getQueueSize();
        }

        @Override
        public void shutdown(long timeout, TimeUnit unit) {
            // Logged at error level so the start of shutdown is recorded even when lower levels
            // are disabled.
            LOGGER.error("开始关闭线程池,等待时间{},单位{}，请稍后...", timeout,unit);
            this.workThreadPoolFactory.shutdown(timeout, unit);
        }

        @Override
        public boolean isBusy() {
            return this.workThreadPoolFactory.isBusy();
        }

        @Override
        public int getTotalThreadCount() {
            return this.workThreadPoolFactory.getTotalThreadCount();
        }

        @Override
        public int getTotalQueueSize() {
            return this.workThreadPoolFactory.getTotalQueueSize();
        }

    }
}
