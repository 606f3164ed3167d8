/*
 * Samples thread counts from the platform thread bean on each getMetric call and adds the sizes of
 * the two deadlock searches.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

@MetricObject(type = "osjvm")
public class ThreadMetricListener implements ScheduledMetricListener {
    static final ThreadMXBean THREAD_MXBEAN = ManagementFactory.getThreadMXBean();

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return ThreadMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public ThreadMetric getMetric(String identity) {
        ThreadMetric result = new ThreadMetric();
        result.threadCount = THREAD_MXBEAN.getThreadCount();
        result.daemonThreadCount = THREAD_MXBEAN.getDaemonThreadCount();
        result.peakThreadCount = THREAD_MXBEAN.getPeakThreadCount();
        result.totalStartedThreadCount = THREAD_MXBEAN.getTotalStartedThreadCount();
        // Covers threads blocked on monitors or ownable synchronizers such as locks; the bean
        // returns null rather than an empty array when nothing is deadlocked, hence the null
        // check.
        long[] t_deadThreadIds = THREAD_MXBEAN.findDeadlockedThreads();
        result.deadlockedThreadCount = t_deadThreadIds == null ? 0 : t_deadThreadIds.length;
        // Only monitor deadlocks count here; e.g. two threads deadlocked on a ReentrantLock give 2
        // above and 0 here.
        t_deadThreadIds = THREAD_MXBEAN.findMonitorDeadlockedThreads();
        result.monitorDeadlockedThreadCount = t_deadThreadIds == null ? 0 : t_deadThreadIds.length;
        return result;
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
