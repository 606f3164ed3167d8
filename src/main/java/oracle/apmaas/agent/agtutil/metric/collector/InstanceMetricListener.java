package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * A listener fed with metric objects pushed through {@link MetricCollector#updateMetric(String, Object)}.
 */
public interface InstanceMetricListener extends MetricListener
{
    /**
     * @return true if one listener instance serves a single identity only
     */
    boolean isSingular();

    /**
     * The collector takes no lock around this call, so concurrent calls are possible.
     */
    void updateMetric(String identity, Object metric);

    /**
     * Called every collection interval.
     *
     * @return the metric built from the updates since the last call, or null
     */
    InstanceMetric getInstanceMetricAndReset();
}
