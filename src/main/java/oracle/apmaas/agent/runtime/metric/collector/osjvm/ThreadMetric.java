/*
 * Holds one thread snapshot, filled by ThreadMetricListener through the public fields: live,
 * daemon, peak and total-started counts plus two deadlock counts.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class ThreadMetric implements ThreadMetricMXBean {

    public long threadCount;
    public long daemonThreadCount;
    public long peakThreadCount;
    /**
     * Running total since the JVM started, including threads that have ended.
     */
    public long totalStartedThreadCount;
    /**
     * Both deadlock counts are the number of thread ids found, and 0 when none are deadlocked.
     */
    public long deadlockedThreadCount;
    public long monitorDeadlockedThreadCount;

    public long getThreadCount() {
        return threadCount;
    }

    public long getDaemonThreadCount() {
        return daemonThreadCount;
    }

    public long getPeakThreadCount() {
        return peakThreadCount;
    }

    public long getTotalStartedThreadCount() {
        return totalStartedThreadCount;
    }

    public long getDeadlockedThreadCount() {
        return deadlockedThreadCount;
    }

    public long getMonitorDeadlockedThreadCount() {
        return monitorDeadlockedThreadCount;
    }

}
