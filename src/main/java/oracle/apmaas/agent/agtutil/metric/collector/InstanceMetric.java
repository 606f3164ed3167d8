package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * Marks the metric objects an {@link InstanceMetricListener} builds from its updates.
 */
public interface InstanceMetric
{
}
