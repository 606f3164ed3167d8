/*
 * Each getMetric call reads every platform garbage collector bean and copies its cumulative count
 * and time into one of GcMetric's two buckets, chosen by collector name.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

@MetricObject(type = "osjvm")
public class GcMetricListener implements ScheduledMetricListener {
    /**
     * Fetched once at class load; the beans report running totals, so each call sees current
     * values.
     */
    static final List<GarbageCollectorMXBean> GC_MXBEANS = ManagementFactory.getGarbageCollectorMXBeans();

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return GcMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public GcMetric getMetric(String identity) {
        GcMetric result = new GcMetric();
        for (GarbageCollectorMXBean gcMXBean : GC_MXBEANS) {
            String gcName = gcMXBean.getName();
            // Names containing "Sweep" or "Old" (e.g. "G1 Old Generation") go to the mark-sweep
            // bucket and all others (e.g. "G1 Young Generation") to scavenge; when two collectors
            // share a bucket, the later one in the list overwrites the earlier.
            if (gcName.equals("PS MarkSweep") || gcName.contains("Sweep") || gcName.contains("Old")) {
                result.psMarkSweep = new GcMetricMXBean.Usage();
                result.psMarkSweep.collectionCount = gcMXBean.getCollectionCount();
                result.psMarkSweep.collectionTime = gcMXBean.getCollectionTime();
            } else {
                result.psScavenge = new GcMetricMXBean.Usage();
                result.psScavenge.collectionCount = gcMXBean.getCollectionCount();
                result.psScavenge.collectionTime = gcMXBean.getCollectionTime();
            }
        }
        return result;
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
