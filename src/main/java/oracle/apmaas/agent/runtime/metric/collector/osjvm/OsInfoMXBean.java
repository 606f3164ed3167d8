/*
 * Read-only view of OsInfo; memory sizes are -1 when the platform does not report them.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

public interface OsInfoMXBean {

    String getName();

    String getVersion();

    String getArch();

    int getAvailableProcessors();

    long getTotalPhysicalMemorySize();

    long getTotalSwapSpaceSize();

}
