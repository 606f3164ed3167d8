/*
 * Exposes OsInfo to the metric framework; every getMetric call builds a new OsInfo through
 * OsInfo.getInfo and ignores the identity argument, so nothing is cached between calls.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

@MetricObject(type = "osjvm")
public class OsInfoListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return OsInfo.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public OsInfo getMetric(String identity) {
        return OsInfo.getInfo();
    }

    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
