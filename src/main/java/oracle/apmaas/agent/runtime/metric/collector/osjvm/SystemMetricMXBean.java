package oracle.apmaas.agent.runtime.metric.collector.osjvm;

/**
 * Read-only view of SystemMetric; -1 marks a value the listener could not read.
 */
public interface SystemMetricMXBean {

    double getProcessCpuLoad();

    long getProcessCpuTime();

    double getSystemCpuLoad();

    double getSystemLoadAverage();

    long getFreeDiskSpace();

}
