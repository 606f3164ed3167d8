package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

/**
 * One entry per background thread type: the aggregate of {@link OutOfBandThreadMetricListener}, and its period
 * snapshots.
 */
@MetricObject(type = "internal")
public class OutOfBandThreadMetric implements AggregateMetric, OutOfBandThreadMetricMXBean
{
    /**
     * One Usage per thread type name. The listener adds entries and never removes them, so the
     * list holds at most one per OutOfBandThreadUpdate.Type.
     */
    public final List<OutOfBandThreadMetricMXBean.Usage> threads = new ArrayList<OutOfBandThreadMetricMXBean.Usage>();

    @Override
    public List<OutOfBandThreadMetricMXBean.Usage> getThreads()
    {
        return threads;
    }
}
