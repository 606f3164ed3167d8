package oracle.apmaas.agent.runtime.metric.collector.weblogic;

/**
 * The WebLogic self-tuning thread pool (Weblogic.ThreadPool), from the ThreadPoolRuntime MBean.
 */
public interface ThreadPoolMetricMXBean {

    String getName();

    int getExecuteThreadTotalCount();

    int getExecuteThreadIdleCount();

    int getHoggingThreadCount();

    int getPendingUserRequestCount();

    int getQueueLength();

    /**
     * -1 where the server lacks the attribute.
     */
    int getStuckThreadCount();

    long getCompletedRequestCount();

    double getThroughput();

}
