/*
 * Rates the share of wall-clock time spent in garbage collection since the previous getStatus
 * call, against default thresholds of 5 and 10 percent. The first call only records a timestamp
 * and the cumulative collection time of each collector, and reports YELLOW. Later calls take the
 * difference from those baselines and then replace them.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class GCPerfListener extends BasePerfListener {
    static final String NAME = "GC";
    static final List<GarbageCollectorMXBean> GC_MXBEANS;

    static {
        GC_MXBEANS = ManagementFactory.getGarbageCollectorMXBeans();
    }

    private long lastTime;
    private List<Long> lastGcTimes;

    public GCPerfListener() {
        super(5.0f, 10.0f);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public PerfStatus getStatus() {
        PerfStatus res = super.getStatus();
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
            lastGcTimes = new ArrayList<Long>();
            for (int i = 0; i < GC_MXBEANS.size(); i++) {
                GarbageCollectorMXBean bean = GC_MXBEANS.get(i);
                lastGcTimes.add(bean.getCollectionTime());
            }
            res.setStatus(Status.YELLOW);
        } else {
            long current = System.currentTimeMillis();
            long gcTime = calculateGcTime();
            long skipTime = current - lastTime;
            lastTime = current;

            // For example, 50 ms of collection over 1000 ms elapsed gives 5 percent, which is
            // YELLOW because GREEN needs a ratio strictly below 5.
            float ratio = (float)gcTime / (float)skipTime * 100;
            updateStatus(res, ratio);
        }
        return res;
    }

    private long calculateGcTime() {
        long res = 0;
        for (int i = 0; i < GC_MXBEANS.size(); i++) {
            long gcTime = GC_MXBEANS.get(i).getCollectionTime();
            // lastGcTimes is indexed in step with GC_MXBEANS, so each collector's delta uses its
            // own previous total.
            res += (gcTime - lastGcTimes.get(i));
            lastGcTimes.set(i, gcTime);
        }

        return res;
    }
}
