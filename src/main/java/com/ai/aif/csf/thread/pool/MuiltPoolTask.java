/*
 * Defines a task that returns a Map, carries business and system parameter maps, and reports each
 * lifecycle step to per-key task metrics. The abstract base gets its metrics through
 * setThreadPoolMetrics, which must run before tryAcquire or limitVolume; until then changeState
 * records the state but reports nothing. A caller acquires a concurrency token with tryAcquire and
 * submits the task. Then call marks START_RUN, runs the subclass's executeCall, and finally
 * destroy releases the token once and marks FINISH_RUN.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadTaskMetrics;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程池任务（基于Callable）
 *
 */
public interface MuiltPoolTask extends Callable<Map> {

    /**
     * 业务参数
     * 
     * @return
     */
    public Map busi();

    /**
     * 系统参数
     * 
     * @return
     */
    public Map sys();

    /**
     * 任务Key
     * @return
     */
    public String getTaskKey();
    
    /**
     * 并发限制Key
     * @return
     */
    public String getConcurrentLimit();

    /**
     * 超时时间
     * 
     * @return
     */
    public long timeout() throws CsfException;


    public long usedTime();
    
    /**
     * 流量限制
     * @return
     */
    public int limitVolume();
    
    public void destroy();

    /**
     * 设置任务数据收集器
     * 
     * @param metrics
     */
    public void setThreadPoolMetrics(ThreadPoolMetrics metrics);

    /**
     * 申请令牌
     * 
     * @return
     * @throws CsfException
     */
    public boolean tryAcquire() throws CsfException;

    /**
     * 更改任务执行状态
     * 
     * @param state
     */
    public void changeState(TaskState state);

    /**
     * NOT_COMMIT is the initial state and has no case in changeState; every other state maps to
     * one mark call on ThreadTaskMetrics.
     */
    public static enum TaskState {
        NOT_COMMIT,
        THREAD_REJECT,
        CONCURRENT_LIMIT_REJECT,
        COMMIT_EXCEPTION,
        COMMITED, START_RUN, FAILURE, TIMEOUT, SUCCESS,FINISH_RUN;
    }
    
    public static abstract class AbstractMuiltPoolTask implements MuiltPoolTask {
        private static transient Logger LOGGER = LoggerFactory
                .getLogger(AbstractMuiltPoolTask.class);
        
        /**
         * Fixed at construction, so usedTime counts any time spent queued as well as running.
         */
        private final long startTime = System.currentTimeMillis();

        private ThreadTaskMetrics metrics;

        private ThreadPoolMetrics threadPoolMetrics;

        /**
         * Set only from tryAcquire's result, so destroy releases a token only when one was
         * actually granted.
         */
        private boolean isNeedRelease = false;
        
        /**
         * The compareAndSet in destroy flips this once, so the release and the FINISH_RUN mark
         * happen at most once even if destroy is called both from call's finally block and from
         * elsewhere.
         */
        private AtomicBoolean needDestroy = new AtomicBoolean(true);

        private AtomicReference<TaskState> atomicState = new AtomicReference<TaskState>(
                TaskState.NOT_COMMIT);
        
        private final ThreadExecuteContext executeContext = new ThreadExecuteContext();
        
        @Override
        public void setThreadPoolMetrics(ThreadPoolMetrics metrics) {
            this.threadPoolMetrics = metrics;
			// The task metrics are looked up by both task key and concurrency-limit key, so the
			// argument must be non-null and both keys must already be available.
			this.metrics = this.threadPoolMetrics.get(getTaskKey(),
					getConcurrentLimit());
        }

        @Override
        public Map call() throws Exception {
            try {
                this.changeState(TaskState.START_RUN);
                return this.executeCall();
            } finally {
                // Running in finally releases the token and marks FINISH_RUN even when executeCall
                // throws.
                this.destroy();
            }
        }
        
        public int limitVolume() {
        	return this.metrics.limitVolume();
        }
        
        public void destroy(){
            if (this.needDestroy.compareAndSet(true, false)) {
                if (this.isNeedRelease) {
                    this.metrics.release();
                    this.isNeedRelease = false;
                }
                this.changeState(TaskState.FINISH_RUN);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("任务{}销毁完成，状态变更为{},耗时{}ms", getTaskKey(),TaskState.FINISH_RUN,usedTime());
                }
            }
        }

        protected abstract Map executeCall() throws Exception;

        @Override
        public long timeout() throws CsfException {
            // Default timeout handed to the metrics' tryAcquire; subclasses may override it.
            return 10000L;
        }

        @Override
        public boolean tryAcquire() throws CsfException {
            // A false result leaves nothing to release; if timeout throws, the flag keeps its
            // previous value.
            this.isNeedRelease = this.metrics.tryAcquire(this.timeout());
            return this.isNeedRelease;
        }

        @Override
        public long usedTime(){
            return System.currentTimeMillis() - this.startTime;
        }
        
        public int getThreadNum() {
            return this.threadPoolMetrics.getThreadPool().getPoolSize();
        }
        
        public int getQueueSize() {
            return this.threadPoolMetrics.getThreadPool().getQueue().size();
        }
        
        @Override
		public void changeState(TaskState state) {
			// The state is stored before the null check, so it is tracked even when no metrics are
			// attached.
			this.atomicState.set(state);
			if (this.metrics == null) {
				return;
			}
			switch (state) {
			case THREAD_REJECT:
				this.metrics.markThreadReject(this.executeContext);
				break;
			case CONCURRENT_LIMIT_REJECT:
				this.metrics.markConcurrentLimitReject(this.executeContext);
				break;
			case COMMIT_EXCEPTION:
				this.metrics.markCommitException(this.executeContext);
				break;
			case COMMITED:
				this.metrics.markCommited(this.executeContext);
				break;
			case START_RUN:
				this.metrics.markStartRun(this.executeContext);
				break;
			case FAILURE:
				this.metrics.markFailure(this.executeContext);
				break;
			case TIMEOUT:
				this.metrics.markTimeout(executeContext);
				break;
			case SUCCESS:
				this.metrics.markSuccess(executeContext);
				break;
			case FINISH_RUN:
				this.metrics.markFinshRun(executeContext);
				break;
			default:
				break;
			}
		}
       
    }

}
