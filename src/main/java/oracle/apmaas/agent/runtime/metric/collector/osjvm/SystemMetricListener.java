/*
 * Samples CPU, load and free disk space on each getMetric call. Four values are read by attribute
 * name from the operating-system MBean, each in its own try block. Free disk space comes from
 * commons-io for the path returned for "user.dir". Any failure leaves -1 in that field only.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

import org.apache.commons.io.FileSystemUtils;

@MetricObject(type = "osjvm")
public class SystemMetricListener implements ScheduledMetricListener {
    static final ObjectName OS_OBJECTNAME = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
    static final MBeanServer MB_SERVER = MBeanHelper.getPlatformMBeanServer();

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return SystemMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public SystemMetric getMetric(String identity) {
        SystemMetric result = new SystemMetric();
        try {
            // CPU loads are fractions from 0.0 to 1.0, e.g. 0.25 when a quarter of the CPU is
            // busy; a platform may also report a negative value when no reading is available yet.
            result.processCpuLoad = (Double) MB_SERVER.getAttribute(OS_OBJECTNAME, "ProcessCpuLoad");
        } catch (Exception ignore) {
            result.processCpuLoad = -1;
        }
        try {
            // Running total of the process's CPU time in nanoseconds.
            result.processCpuTime = (Long) MB_SERVER.getAttribute(OS_OBJECTNAME, "ProcessCpuTime");
        } catch (Exception ignore) {
            result.processCpuTime = -1;
        }
        try {
            result.systemCpuLoad = (Double) MB_SERVER.getAttribute(OS_OBJECTNAME, "SystemCpuLoad");
        } catch (Exception ignore) {
            result.systemCpuLoad = -1;
        }
        try {
            // Load average over the last minute; a negative value, returned when it cannot be
            // computed, is passed through unchanged.
            result.systemLoadAverage = (Double) MB_SERVER.getAttribute(OS_OBJECTNAME, "SystemLoadAverage");
        } catch (Exception ignore) {
            result.systemLoadAverage = -1;
        }
        try {
            result.freeDiskSpace = FileSystemUtils.freeSpace(GlobalDefinitions.getProperty("user.dir"));
        } catch (Exception e) {
            result.freeDiskSpace = -1;
        }
        return result;
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
