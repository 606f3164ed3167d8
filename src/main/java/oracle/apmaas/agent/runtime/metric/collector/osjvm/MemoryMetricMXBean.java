/*
 * Getter-only MXBean view of three OS memory sizes as longs and two Usage snapshots, one for heap
 * and one for non-heap. Usage holds four public long fields that its getters return unchanged, and
 * nothing in it checks how the four relate to each other.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

/**
 * OS memory and JVM heap / non-heap usage (Jvm.Memory).
 */
public interface MemoryMetricMXBean {

    long getFreePhysicalMemorySize();

    long getFreeSwapSpaceSize();

    long getCommittedVirtualMemorySize();

    MemoryMetricMXBean.Usage getHeapMemoryUsage();

    MemoryMetricMXBean.Usage getNonHeapMemoryUsage();

    /**
     * Plain holder whose public fields are assigned directly by whoever builds it; the getters
     * only read them back.
     */
    static class Usage {
        public long init;
        public long max;
        public long committed;
        public long used;

        public long getInit() {
            return init;
        }

        public long getMax() {
            return max;
        }

        public long getCommitted() {
            return committed;
        }

        public long getUsed() {
            return used;
        }

    }

}
