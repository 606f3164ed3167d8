/*
 * Read-only view of a GC snapshot: two buckets, each a Usage pair of cumulative collection count
 * and collection time.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

public interface GcMetricMXBean {

    GcMetricMXBean.Usage getPsMarkSweep();

    GcMetricMXBean.Usage getPsScavenge();

    static class Usage {
        public long collectionCount;
        public long collectionTime;

        public long getCollectionCount() {
            return collectionCount;
        }

        public long getCollectionTime() {
            return collectionTime;
        }

    }

}
