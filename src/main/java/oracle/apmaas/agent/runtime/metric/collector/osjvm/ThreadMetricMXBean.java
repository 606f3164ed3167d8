package oracle.apmaas.agent.runtime.metric.collector.osjvm;

/**
 * Read-only view of ThreadMetric; deadlock counts are 0 when no deadlock is found.
 */
public interface ThreadMetricMXBean {

    long getThreadCount();

    long getDaemonThreadCount();

    long getPeakThreadCount();

    long getTotalStartedThreadCount();

    long getDeadlockedThreadCount();

    long getMonitorDeadlockedThreadCount();

}
