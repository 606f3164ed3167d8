/*
 * Carries one garbage-collection snapshot, which GcMetricListener fills through the public fields.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class GcMetric implements GcMetricMXBean {

    /**
     * Both fields stay null when no collector lands in their bucket.
     */
    public GcMetricMXBean.Usage psMarkSweep;
    public GcMetricMXBean.Usage psScavenge;

    public GcMetricMXBean.Usage getPsMarkSweep() {
        return psMarkSweep;
    }

    public GcMetricMXBean.Usage getPsScavenge() {
        return psScavenge;
    }

}
