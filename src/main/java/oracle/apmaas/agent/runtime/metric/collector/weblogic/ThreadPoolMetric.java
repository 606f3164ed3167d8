/*
 * Holds the thread pool values that ThreadPoolMetricListener copies from the ThreadPoolRuntime
 * MBean. Each numeric field starts at -1, the listener's default, and the getters return the
 * fields unchanged.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "weblogic")
public class ThreadPoolMetric implements ThreadPoolMetricMXBean {

    public String name;
    /**
     * The -1 initial values make a new instance read as unknown for every count until the listener
     * assigns real values.
     */
    public int executeThreadTotalCount = -1;
    public int executeThreadIdleCount = -1;
    public int hoggingThreadCount = -1;
    public int pendingUserRequestCount = -1;
    public int queueLength = -1;
    public int stuckThreadCount = -1;
    /**
     * Long, to match the long -1L default the listener reads this counter with.
     */
    public long completedRequestCount = -1;
    /**
     * Double, because the listener accepts any Number for throughput and converts it with
     * doubleValue; -1 still marks a missing value.
     */
    public double throughput = -1;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getExecuteThreadTotalCount() {
        return executeThreadTotalCount;
    }

    @Override
    public int getExecuteThreadIdleCount() {
        return executeThreadIdleCount;
    }

    @Override
    public int getHoggingThreadCount() {
        return hoggingThreadCount;
    }

    @Override
    public int getPendingUserRequestCount() {
        return pendingUserRequestCount;
    }

    @Override
    public int getQueueLength() {
        return queueLength;
    }

    @Override
    public int getStuckThreadCount() {
        return stuckThreadCount;
    }

    @Override
    public long getCompletedRequestCount() {
        return completedRequestCount;
    }

    @Override
    public double getThroughput() {
        return throughput;
    }

}
