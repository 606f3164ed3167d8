/*
 * Aggregates one SenderMetricUpdate per upload into the period counters of a SenderMetric.
 * getAggregateMetricAndReset copies all three counters into a new snapshot, then zeroes the
 * aggregate for the next period. Example: one update with observationCount 5 and types [span,
 * span, metric] gives sendCount 1, observationCount 5, span=2, metric=1.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

/**
 * Counts the sender's uploads per period (identity Internal.Sender) from its {@link SenderMetricUpdate}s.
 */
@MetricObject(type = "internal")
public class SenderMetricListener implements AggregateMetricListener, InternalMetricListener
{
    @Override
    public void setActive(boolean active)
    {
    }

    @Override
    public Class getMetricType()
    {
        return SenderMetric.class;
    }

    @Override
    public int getCollectionInterval()
    {
        // A value of 0 takes the collector's configured period.
        return 0;
    }

    @Override
    public AggregateMetric initializeAggregateMetric()
    {
        return new SenderMetric();
    }

    @Override
    public void updateMetric(String identity, AggregateMetric aggMetric, Object metric)
    {
        SenderMetric aggregate = (SenderMetric)aggMetric;
        SenderMetricUpdate update = (SenderMetricUpdate)metric;
        // Every update counts as one send, even one with zero observations.
        aggregate.sendCount++;
        aggregate.observationCount += update.observationCount;
        // A null type list adds no type counts, but the send and its observation count are still
        // recorded.
        if (update.observationTypeList != null)
        {
            for (String type : update.observationTypeList)
            {
                // Repeats within one list are each counted; the TreeMap keeps the keys sorted.
                Long count = aggregate.observationTypeCounts.get(type);
                aggregate.observationTypeCounts.put(type, count == null ? 1L : count + 1);
            }
        }
    }

    @Override
    public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric)
    {
        SenderMetric aggregate = (SenderMetric)aggMetric;
        SenderMetric snapshot = new SenderMetric();
        snapshot.sendCount = aggregate.sendCount;
        snapshot.observationCount = aggregate.observationCount;
        // Copies the entries, so the clear below leaves the snapshot's map intact.
        snapshot.observationTypeCounts.putAll(aggregate.observationTypeCounts);
        aggregate.sendCount = 0;
        aggregate.observationCount = 0;
        aggregate.observationTypeCounts.clear();
        return snapshot;
    }

    @Override
    public Object getMetricSet(String identity, Object... metrics)
    {
        // Null, so no metric set is handed to the sender.
        return null;
    }
}
