/*
 * Holds one CPU, load and disk snapshot filled by SystemMetricListener.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class SystemMetric implements SystemMetricMXBean {

    /**
     * Every field starts at -1, matching the fallback the listener writes when a value cannot be
     * read, so -1 marks it unavailable.
     */
    public double processCpuLoad = -1;
    public long processCpuTime = -1;
    public double systemCpuLoad = -1;
    public double systemLoadAverage = -1;
    public long freeDiskSpace = -1;

    public double getProcessCpuLoad() {
        return processCpuLoad;
    }

    public long getProcessCpuTime() {
        return processCpuTime;
    }

    public double getSystemCpuLoad() {
        return systemCpuLoad;
    }

    public double getSystemLoadAverage() {
        return systemLoadAverage;
    }

    public long getFreeDiskSpace() {
        return freeDiskSpace;
    }

}
