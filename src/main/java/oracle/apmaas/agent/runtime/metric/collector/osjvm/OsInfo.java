/*
 * Gathers host facts on each call. Name, version, architecture and processor count come from the
 * standard operating-system bean. Total physical memory and total swap are read by attribute name
 * from the platform MBean server, because the standard interface lacks them. Either memory value
 * falls back to -1 when its attribute is missing or is not a Long.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class OsInfo implements OsInfoMXBean {

    public String name;
    public String version;
    public String arch;
    /**
     * Processors available to the JVM at the time of the call; this can be lower than the host's
     * total.
     */
    public int availableProcessors;
    public long totalPhysicalMemorySize;
    public long totalSwapSpaceSize;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getArch() {
        return arch;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return totalSwapSpaceSize;
    }

    public static OsInfo getInfo() {
        OsInfo result = new OsInfo();
        // Resolved on every call instead of being held in a static field, as the metric listeners
        // do.
        ObjectName osObjectName = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
        OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
        MBeanServer mbServer = MBeanHelper.getPlatformMBeanServer();
        result.name = osMXBean.getName();
        result.version = osMXBean.getVersion();
        result.arch = osMXBean.getArch();
        result.availableProcessors = osMXBean.getAvailableProcessors();
        try {
            result.totalPhysicalMemorySize = (Long) mbServer.getAttribute(osObjectName, "TotalPhysicalMemorySize");
        } catch (Exception ignore) {
            result.totalPhysicalMemorySize = -1;
        }
        try {
            result.totalSwapSpaceSize = (Long) mbServer.getAttribute(osObjectName, "TotalSwapSpaceSize");
        } catch (Exception ignore) {
            result.totalSwapSpaceSize = -1;
        }
        return result;
    }

}
