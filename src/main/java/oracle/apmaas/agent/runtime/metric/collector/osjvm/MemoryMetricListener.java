/*
 * Samples memory on each getMetric call. Three operating-system sizes are read by attribute name
 * from the platform MBean server, and heap and non-heap usage come from the memory bean. Each OS
 * attribute has its own try block, so one unreadable attribute leaves -1 in that field only.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

@MetricObject(type = "osjvm")
public class MemoryMetricListener implements ScheduledMetricListener {
    /**
     * Attributes are looked up by name because the standard OperatingSystemMXBean interface has no
     * memory-size getters; they are platform extensions.
     */
    static final ObjectName OS_OBJECTNAME = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
    static final OperatingSystemMXBean OS_MXBEAN = ManagementFactory.getOperatingSystemMXBean();
    static final MemoryMXBean MEMORY_MXBEAN = ManagementFactory.getMemoryMXBean();
    static final MBeanServer MB_SERVER = MBeanHelper.getPlatformMBeanServer();

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return MemoryMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public MemoryMetric getMetric(String identity) {
        MemoryMetric result = new MemoryMetric();

        try {
            // If the attribute is absent or not a Long, the lookup or the cast throws, and the
            // field becomes -1.
            result.committedVirtualMemorySize = (Long) MB_SERVER.getAttribute(OS_OBJECTNAME, "CommittedVirtualMemorySize");
        } catch (Exception ignore) {
            result.committedVirtualMemorySize = -1;
        }
        try {
            result.freePhysicalMemorySize = (Long) MB_SERVER.getAttribute(OS_OBJECTNAME, "FreePhysicalMemorySize");
        } catch (Exception ignore) {
            result.freePhysicalMemorySize = -1;
        }
        try {
            result.freeSwapSpaceSize = (Long) MB_SERVER.getAttribute(OS_OBJECTNAME, "FreeSwapSpaceSize");
        } catch (Exception ignore) {
            result.freeSwapSpaceSize = -1;
        }

        // Values are in bytes and are copied into a new Usage, so the result stays fixed after the
        // call; max is -1 when no limit is defined and is kept as is.
        MemoryUsage heapMU = MEMORY_MXBEAN.getHeapMemoryUsage();
        result.heapMemoryUsage = new MemoryMetricMXBean.Usage();
        result.heapMemoryUsage.init = heapMU.getInit();
        result.heapMemoryUsage.max = heapMU.getMax();
        result.heapMemoryUsage.committed = heapMU.getCommitted();
        result.heapMemoryUsage.used = heapMU.getUsed();

        // Non-heap memory covers areas outside the object heap, such as class metadata; the same
        // four values are copied.
        MemoryUsage nonHeapMU = MEMORY_MXBEAN.getNonHeapMemoryUsage();
        result.nonHeapMemoryUsage = new MemoryMetricMXBean.Usage();
        result.nonHeapMemoryUsage.init = nonHeapMU.getInit();
        result.nonHeapMemoryUsage.max = nonHeapMU.getMax();
        result.nonHeapMemoryUsage.committed = nonHeapMU.getCommitted();
        result.nonHeapMemoryUsage.used = nonHeapMU.getUsed();

        return result;
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
