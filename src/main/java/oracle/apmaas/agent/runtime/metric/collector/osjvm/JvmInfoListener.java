/*
 * Exposes JvmInfo to the metric framework; each getMetric call builds a fresh JvmInfo through
 * JvmInfo.getInfo, including a new interface scan, and ignores the identity argument.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

@MetricObject(type = "osjvm")
public class JvmInfoListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return JvmInfo.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public JvmInfo getMetric(String identity) {
        return JvmInfo.getInfo();
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
