/*
 * Holds one memory snapshot, filled by MemoryMetricListener through the public fields: three
 * operating-system sizes in bytes plus heap and non-heap usage.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class MemoryMetric implements MemoryMetricMXBean {

    /**
     * The three OS sizes start at -1, the same value the listener writes when an attribute cannot
     * be read, so -1 means unavailable.
     */
    public long freePhysicalMemorySize = -1;
    public long freeSwapSpaceSize = -1;
    public long committedVirtualMemorySize = -1;
    public MemoryMetricMXBean.Usage heapMemoryUsage;
    public MemoryMetricMXBean.Usage nonHeapMemoryUsage;

    public long getFreePhysicalMemorySize() {
        return freePhysicalMemorySize;
    }

    public long getFreeSwapSpaceSize() {
        return freeSwapSpaceSize;
    }

    public long getCommittedVirtualMemorySize() {
        return committedVirtualMemorySize;
    }

    public MemoryMetricMXBean.Usage getHeapMemoryUsage() {
        return heapMemoryUsage;
    }

    public MemoryMetricMXBean.Usage getNonHeapMemoryUsage() {
        return nonHeapMemoryUsage;
    }

}
