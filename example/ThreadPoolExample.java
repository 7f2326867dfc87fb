/*
 * Builds six tasks that differ only in region tag and number, submits them all to one pool object,
 * and prints the pool counters once, right after submission. It then blocks on each future in
 * submission order and finally calls shutdown with a five-second limit.
 */
import com.ai.aif.csf.thread.pool.MuiltPoolTask;
import com.ai.aif.csf.thread.pool.MuiltThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Submits tasks to the default pool and to the region pool gz of example/csf.properties,
 * prints each result with the thread that ran it and the pool figures, then shuts the pools down.
 */
public class ThreadPoolExample {

    /**
     * Stores its region in the sys map under opRegionCode, and executeCall reads the region back
     * from there, so each result shows the region the task was tagged with.
     */
    static class RegionTask extends MuiltPoolTask.AbstractMuiltPoolTask {
        private final Map<String, Object> sys = new HashMap<String, Object>();
        private final int number;

        RegionTask(String region, int number) {
            this.sys.put("opRegionCode", region);
            this.number = number;
        }

        @Override
        public Map busi() {
            return new HashMap<String, Object>();
        }

        @Override
        public Map sys() {
            return sys;
        }

        @Override
        public String getTaskKey() {
            return "example.task";
        }

        @Override
        public String getConcurrentLimit() {
            return null;
        }

        @Override
        protected Map executeCall() throws Exception {
            // The 100 ms sleep keeps tasks running for a while after submission, so the counters
            // printed by main are likely read while work is still in progress.
            Thread.sleep(100);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("task", number);
            result.put("region", sys.get("opRegionCode"));
            result.put("thread", Thread.currentThread().getName());
            return result;
        }
    }

    public static void main(String[] args) throws Exception {
        MuiltThreadPool pool = MuiltThreadPool.Factory.newPool();
        List<Future<Map>> futures = new ArrayList<Future<Map>>();
        for (int i = 0; i < 6; i++) {
            // Even indices get a null region and odd ones get gz: tasks 0, 2 and 4 carry null, and
            // tasks 1, 3 and 5 carry gz.
            futures.add(pool.submit(new RegionTask(i % 2 == 0 ? null : "gz", i)));
        }
        System.out.printf("active %d, queued %d, threads %d, queue size %d, busy %b%n", pool.getActiveCount(),
                pool.getQueueSize(), pool.getTotalThreadCount(), pool.getTotalQueueSize(), pool.isBusy());
        // get blocks on each future in list order, so results print in submission order whatever
        // order the tasks finish in. A task exception surfaces here as ExecutionException and
        // leaves main before shutdown runs.
        for (Future<Map> future : futures) {
            System.out.println("result " + future.get());
        }
        pool.shutdown(5, TimeUnit.SECONDS);
        System.out.println("pools shut down");
    }
}
