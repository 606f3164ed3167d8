package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.Map;

/**
 * Uploads of the sender in the last period.
 */
public interface SenderMetricMXBean
{
    long getSendCount();

    long getObservationCount();

    /**
     * Observation counts of the last period, keyed by observation type.
     */
    Map<String, Long> getObservationTypeCounts();
}
