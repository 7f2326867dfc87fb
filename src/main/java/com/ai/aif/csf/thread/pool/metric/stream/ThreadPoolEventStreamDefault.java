/*
 * Gathers one pool's task events into fixed time windows and hands each window's totals to the
 * flush plugin. write feeds a serialized subject, and startWork, run by the constructor,
 * subscribes a pipeline on the shared stream. The pipeline cuts windowSize-second windows on a
 * computation scheduler shared by all instances and folds each window into a float array seeded
 * with current thread and queue percentages. It then averages those percentage slots and pushes
 * the result on ioScheduler; close completes the subject, ending the last window.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.servicerouter.config.HostUtils;
import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum;
import com.ai.aif.csf.thread.pool.metric.scheduler.SelfMetricsScheduler;
import com.ai.aif.csf.thread.pool.metric.scheduler.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaSchedulersHook;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class ThreadPoolEventStreamDefault implements ThreadPoolEventStream {
    private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolEventStreamDefault.class);

    static {
        // The hook replaces RxJava's process-wide generic scheduled executor with a single-thread
        // one once, when this class initializes.
        Func0<ScheduledExecutorService> factory = new Func0<ScheduledExecutorService>() {
            private static final String THREAD_NAME_TEMPLATE = "metrics-schedule-%s";

            @Override
            public ScheduledExecutorService call() {
                return new ScheduledThreadPoolExecutor(1,
                        ThreadFactoryBuilder.newFactory(THREAD_NAME_TEMPLATE, true));
            }
        };
        RxJavaHooks.setOnGenericScheduledExecutorService(factory);
        METRICS_SCHEDULER = RxJavaSchedulersHook.createComputationScheduler(ThreadFactoryBuilder.newFactory("metrics-computation-thread%s", false));
    }

    private final Subject<ThreadTaskEvent, ThreadTaskEvent> writeOnlySubject;
    private final Observable<ThreadTaskEvent> readOnlyStream;
    private final ThreadPoolMetrics threadPoolMetrics;
    private final int               windowSize;
    private static final Scheduler METRICS_SCHEDULER;
    private SelfMetricsScheduler ioScheduler = new SelfMetricsScheduler("io", new Func0<Boolean>() {
        @Override
        public Boolean call() {
            return false;
        }
    });
    public ThreadPoolEventStreamDefault(ThreadPoolMetrics threadPoolMetrics) {
        this.threadPoolMetrics = threadPoolMetrics;
        this.windowSize = threadPoolMetrics.metricsWindowSeconds();
        // The wrapper serializes onNext because write may be called from many pool threads at
        // once; the PublishSubject keeps nothing, so events written with no subscriber, as when
        // metrics are disabled, are lost.
        this.writeOnlySubject = new SerializedSubject<ThreadTaskEvent, ThreadTaskEvent>(PublishSubject.<ThreadTaskEvent>create());
        this.readOnlyStream = writeOnlySubject.share();
        // Field initializers such as plugin and ioScheduler run before this body, so startWork
        // sees them set.
        startWork();
    }

    @Override
    public void write(ThreadTaskEvent data) {
        writeOnlySubject.onNext(data);
    }

    public static final Func2<float[],ThreadTaskEvent,float[]> APPEND_EVENT_TO_BUCKET = new Func2<float[], ThreadTaskEvent, float[]>() {
        @Override
        public float[] call(float[] initialCountArray, ThreadTaskEvent execution) {
            // Only positive values are added, into the accumulator in place; context values longer
            // than VALUES_LEN would overflow it.
            float[] values = execution.context().values();
            for (int i = 0; i < values.length; i++) {
                if (values[i] > 0) {
                    initialCountArray[i]+= values[i];
                }
            }
            return initialCountArray;
        }
    };

    public float[] emptyBucketStruct(){
        float[] empty = new float[ThreadExecuteContext.VALUES_LEN];
        empty[ThreadPoolMetricsEnum.ItemType.THREAD_PERCENT.index()] = threadPoolMetrics.curThreadPercent();
        empty[ThreadPoolMetricsEnum.ItemType.QUEUE_PERCENT.index()] = threadPoolMetrics.curQueuePercent();
        empty[ThreadPoolMetricsEnum.ItemType.FIXED_ONE_VALUE.index()] = 1.0f;
        return empty;
    }
    /**
     * reduce evaluates emptyBucketStruct() as each window arrives, so the seed samples the pool at
     * window start, and since reduce emits its seed even without events, every window yields a
     * bucket.
     */
    public Func1<Observable<ThreadTaskEvent>,Observable<float[]>> FLAT_EVENT_TO_BUCKET = new Func1<Observable<ThreadTaskEvent>,Observable<float[]>>() {
        @Override
        public Observable<float[]> call(Observable<ThreadTaskEvent> eventObservable) {
            return eventObservable.reduce(emptyBucketStruct(),APPEND_EVENT_TO_BUCKET);
        }
    };


    // divides the summed percentages by the number of samples counted in the bucket
    public static final Func1<float[],float[]> PERCENT_AVERAGE_MAP = new Func1<float[], float[]>() {
        @Override
        public float[] call(float[] bucket) {
            // For example, a seed thread percent of 0.5 plus one event with 0.7 there and 1 in
            // this slot sums to 1.2 over 2, giving 0.6.
            float sampleCount = bucket[ThreadPoolMetricsEnum.ItemType.FIXED_ONE_VALUE.index()];
            if (sampleCount > 0) {
                int index = ThreadPoolMetricsEnum.ItemType.THREAD_PERCENT.index();
                bucket[index] = bucket[index] / sampleCount;
                index =  ThreadPoolMetricsEnum.ItemType.QUEUE_PERCENT.index();
                bucket[index] = bucket[index] / sampleCount;
            }
            return bucket;
        }
    };

    private ThreadPoolEventFlushPlugin plugin = ThreadPoolEventFlushPlugin.Factory.getPlugin();

    public void startWork() {
        String threadDisplayName = threadPoolMetrics.threadPoolKey().displayName();
        boolean metricsEnabled =  threadPoolMetrics.metricsEnabled();
        LOGGER.error("线程池{}指标数据采集开关状态:{}",threadDisplayName,metricsEnabled);
        if(!metricsEnabled) {
            return;
        }

        LOGGER.error("启动监控指标输出线程，时间窗口大小{}",windowSize);

        // onBackpressureDrop discards buckets arriving while observeOn has no outstanding request,
        // so a slow plugin loses windows rather than buffering them.
        readOnlyStream
                .window(windowSize, TimeUnit.SECONDS, METRICS_SCHEDULER)
                .flatMap(FLAT_EVENT_TO_BUCKET)
                .map(PERCENT_AVERAGE_MAP)
                .share().onBackpressureDrop()
                .observeOn(ioScheduler)
                .subscribe(new Action1<float[]>() {
                    @Override
                    public void call(float[] values) {
                        String poolName = threadPoolMetrics.threadPoolKey().displayName();
                        String serverName = ServerNameUtils.getServerName();
                        String hostIp = HostUtils.getCsfHostIp();
                        String hostPort = HostUtils.getCsfHostPort();
                        // Catching every Throwable keeps a plugin failure from reaching Rx, which
                        // would end the subscription and every later window.
                        try{
                            plugin.push(serverName,hostIp,hostPort,poolName,values, ThreadTaskEvent.EventType.values(), ThreadPoolMetricsEnum.ItemType.values());
                        }catch (Throwable t){
                            LOGGER.error("插件输出指标数据失败,不影响系统运行，失败原因：{}",t.getMessage());
                        }
                    }
                });
    }

    @Override
    public void close() {
        // The open window closes with the subject, so its partial bucket is still pushed; writes
        // after this are ignored.
        writeOnlySubject.onCompleted();
    }


}
