package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * A source of metrics registered with the {@link MetricCollector} under a metric identity (see {@link MetricNames}).
 */
public interface MetricListener
{
    /**
     * Called by the collector when the identity is activated (true) or deactivated (false).
     */
    void setActive(boolean active);

    /**
     * @return the class of the metric objects of this listener
     */
    Class getMetricType();

    /**
     * Organizes the collected metric objects (an array is passed as one element) into the set to send.
     *
     * @return the metric set handed to the sender, or null when nothing is sent
     */
    Object getMetricSet(String identity, Object... metrics);
}
