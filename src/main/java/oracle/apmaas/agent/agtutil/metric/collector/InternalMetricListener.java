package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * Marks a listener of the agent's own (internal or supportability) metrics.
 */
public interface InternalMetricListener
{
}
