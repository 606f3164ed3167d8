package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * A listener that aggregates pushed updates into an {@link AggregateMetric} kept by the collector, and hands out
 * a snapshot every collection interval. The collector serializes the calls on one aggregate.
 */
public interface AggregateMetricListener extends MetricListener
{
    /**
     * @return the collection period in ms, or 0 for the collector's configured period
     */
    int getCollectionInterval();

    /**
     * @return a new aggregate, created when the identity is activated
     */
    AggregateMetric initializeAggregateMetric();

    /**
     * The collector calls this while holding the aggregate's lock, so it never overlaps
     * getAggregateMetricAndReset on the same aggregate.
     */
    void updateMetric(String identity, AggregateMetric aggMetric, Object metric);

    /**
     * @return the snapshot of the period (the aggregate is reset or updated for the next one)
     */
    AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric);
}
