/*
 * Aggregates start and end updates from the agent background threads, one Usage per thread type.
 * updateMetric finds or creates the Usage for the update's type and flips it between running and
 * idle, so successive updates of a type are read as start, end, start, and so on.
 * getAggregateMetricAndReset hands out a copy and clears only the per-period counters.
 * getMetricSet returns null, so no metric set is produced for sending.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

/**
 * Follows the runs of the agent background threads (identity Internal.OutOfBandThread): each thread pushes an
 * {@link OutOfBandThreadUpdate} when a run starts and another when it ends; a period snapshot gives per thread
 * whether it is in a run, the runs ended in the period, the last run and the longest run of the period.
 */
@MetricObject(type = "internal")
public class OutOfBandThreadMetricListener implements AggregateMetricListener, InternalMetricListener
{
    @Override
    public void setActive(boolean active)
    {
    }

    @Override
    public Class getMetricType()
    {
        return OutOfBandThreadMetric.class;
    }

    @Override
    public int getCollectionInterval()
    {
        // A value of 0 asks for the collector's configured period, as
        // MetricConfig.getCollectionInterval gives to listeners without their own.
        return 0;
    }

    @Override
    public AggregateMetric initializeAggregateMetric()
    {
        return new OutOfBandThreadMetric();
    }

    @Override
    public void updateMetric(String identity, AggregateMetric aggMetric, Object metric)
    {
        OutOfBandThreadUpdate update = (OutOfBandThreadUpdate)metric;
        OutOfBandThreadMetricMXBean.Usage usage = null;
        // Matches on the enum constant name, which is how Usage.type is stored.
        for (OutOfBandThreadMetricMXBean.Usage u : ((OutOfBandThreadMetric)aggMetric).threads)
        {
            if (u.type.equals(update.type.name()))
            {
                usage = u;
            }
        }
        // The first update of a type creates an idle entry, so that update is taken as a run
        // start.
        if (usage == null)
        {
            usage = new OutOfBandThreadMetricMXBean.Usage();
            usage.type = update.type.name();
            ((OutOfBandThreadMetric)aggMetric).threads.add(usage);
        }
        // An update says nothing about start or end; the running flag alone decides. Example: a
        // start at 1000 and an end at 1250 give lastRunDuration 250, runCount + 1, and
        // maxRunDuration at least 250.
        if (usage.running)
        {
            usage.running = false;
            usage.runCount++;
            usage.lastRunEnd = update.timestamp;
            usage.lastRunDuration = update.timestamp - usage.lastRunStart;
            usage.maxRunDuration = Math.max(usage.maxRunDuration, usage.lastRunDuration);
        }
        else
        {
            usage.running = true;
            usage.lastRunStart = update.timestamp;
        }
    }

    @Override
    public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric)
    {
        // Copies every field, so updates made after this call do not change the reported snapshot.
        OutOfBandThreadMetric snapshot = new OutOfBandThreadMetric();
        for (OutOfBandThreadMetricMXBean.Usage u : ((OutOfBandThreadMetric)aggMetric).threads)
        {
            OutOfBandThreadMetricMXBean.Usage copy = new OutOfBandThreadMetricMXBean.Usage();
            copy.type = u.type;
            copy.running = u.running;
            copy.runCount = u.runCount;
            copy.lastRunStart = u.lastRunStart;
            copy.lastRunEnd = u.lastRunEnd;
            copy.lastRunDuration = u.lastRunDuration;
            copy.maxRunDuration = u.maxRunDuration;
            snapshot.threads.add(copy);
            // Only runCount and maxRunDuration restart each period. running, lastRunStart,
            // lastRunEnd and lastRunDuration carry over, so a run spanning periods shows running
            // true with runCount 0, and its duration counts in the period where it ends.
            u.runCount = 0;
            u.maxRunDuration = 0;
        }
        return snapshot;
    }

    @Override
    public Object getMetricSet(String identity, Object... metrics)
    {
        // Null, so this listener hands nothing to the sender as a set.
        return null;
    }
}
