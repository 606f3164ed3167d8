/*
 * Declares an internal instance metric listener of type MapMetric that collects nothing: setActive
 * and updateMetric ignore their input, while getInstanceMetricAndReset and getMetricSet return
 * null. It differs from MapMetricListener and MetricProcessorMetricListener only in isSingular,
 * which returns true here.
 */
package oracle.apmaas.agent.runtime.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.InstanceMetric;
import oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type="internal")
public class SamplingProcessorMetricListener implements InstanceMetricListener, InternalMetricListener {

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener#setActive(boolean)
     */
    @Override
    public void setActive(final boolean active) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricType()
     */
    @Override
    public Class getMetricType() {
        return MapMetric.class;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener#isSingular()
     */
    @Override
    public boolean isSingular() {
        // This is the only member whose value differs from the other two MapMetric listeners,
        // which return false.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener#updateMetric(java.lang.String,
     *      java.lang.Object)
     */
    @Override
    public void updateMetric(final String identity, final Object metric) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener#getInstanceMetricAndReset()
     */
    @Override
    public InstanceMetric getInstanceMetricAndReset() {
        // Null on every call, since no update is ever recorded.
        return null;
    }


    @Override
    public Object getMetricSet(final String identity, final Object... metrics) {
        // No instance metrics exist, so no set is produced.
        return null;
    }
}
