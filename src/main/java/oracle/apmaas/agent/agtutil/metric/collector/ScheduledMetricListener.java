package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * A listener the collector polls every collection interval.
 */
public interface ScheduledMetricListener extends MetricListener
{
    /**
     * @return the collection period in ms, or 0 for the collector's configured period
     */
    int getCollectionInterval();

    /**
     * @return the current metric object (or an array of them), or null when there is nothing to report
     */
    Object getMetric(String identity);
}
