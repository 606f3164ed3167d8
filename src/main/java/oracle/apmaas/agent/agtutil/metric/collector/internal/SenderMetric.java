package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.Map;
import java.util.TreeMap;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

/**
 * Counts of the sender's uploads: the aggregate of {@link SenderMetricListener}, and its period snapshots.
 */
@MetricObject(type = "internal")
public class SenderMetric implements AggregateMetric, SenderMetricMXBean
{
    /**
     * One per SenderMetricUpdate received in the period.
     */
    public long sendCount;

    /**
     * Sum of the observationCount of those updates.
     */
    public long observationCount;

    /** occurrences of each observation type in the reported type lists */
    public Map<String, Long> observationTypeCounts = new TreeMap<String, Long>();

    @Override
    public long getSendCount()
    {
        return sendCount;
    }

    @Override
    public long getObservationCount()
    {
        return observationCount;
    }

    /**
     * Returns the live map, not a copy; snapshots from the listener have maps of their own.
     */
    @Override
    public Map<String, Long> getObservationTypeCounts()
    {
        return observationTypeCounts;
    }
}
