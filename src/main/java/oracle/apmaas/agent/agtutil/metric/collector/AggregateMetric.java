package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * Marks the aggregate (and snapshot) objects of an {@link AggregateMetricListener}.
 */
public interface AggregateMetric
{
}
