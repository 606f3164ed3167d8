/*
 * On each getMetric call, reads the single WebLogic ThreadPoolRuntime MBean and copies its name,
 * thread counts, request counts and throughput into a new ThreadPoolMetric. Int and long
 * attributes are read with -1 defaults, while throughput is read as a generic Number and converted
 * to double. When WebLogic is absent the result is null, and the other listener methods return
 * fixed values.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

/**
 * WebLogic thread pool metric source; reports nothing where WebLogic is absent.
 */
@MetricObject(type = "weblogic")
public class ThreadPoolMetricListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return ThreadPoolMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    /**
     * @return the thread pool metric, or null where WebLogic is absent
     */
    @Override
    public ThreadPoolMetric getMetric(String identity) {
        MBeanHelper.MBeanInstance mbInstance = MBeanHelper.getMBeanInstance(MBeanHelper.getWeblogicMBeanObjectName("ThreadPoolRuntime"));
        if (mbInstance == null) {
            return null;
        }
        ThreadPoolMetric result = new ThreadPoolMetric();
        result.name = mbInstance.getAttribute("Name", (String) null);
        // Every int count below is read with a -1 default, so a server that lacks an attribute
        // still yields a metric, with -1 in that field.
        result.executeThreadTotalCount = mbInstance.getAttribute("ExecuteThreadTotalCount", -1);
        result.executeThreadIdleCount = mbInstance.getAttribute("ExecuteThreadIdleCount", -1);
        result.hoggingThreadCount = mbInstance.getAttribute("HoggingThreadCount", -1);
        result.pendingUserRequestCount = mbInstance.getAttribute("PendingUserRequestCount", -1);
        result.queueLength = mbInstance.getAttribute("QueueLength", -1);
        // only WebLogic 12.1.2 and later have the attribute
        result.stuckThreadCount = mbInstance.getAttribute("StuckThreadCount", -1);
        // Read with a long default, matching the long field.
        result.completedRequestCount = mbInstance.getAttribute("CompletedRequestCount", -1L);
        // Requesting Number lets an Integer, Long or Double all be read; doubleValue then
        // normalizes the value, e.g. Integer 12 becomes 12.0, and null becomes -1.
        Number throughput = (Number) mbInstance.getAttribute("Throughput", Number.class);
        result.throughput = throughput == null ? -1 : throughput.doubleValue();
        return result;
    }

    /**
     * Metric sets are not supported: this returns null whatever the arguments.
     */
    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
