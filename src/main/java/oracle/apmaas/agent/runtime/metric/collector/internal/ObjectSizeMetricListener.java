/*
 * Measures the agent's core singletons on each scheduled collection and packs the results into a
 * new ObjectSizeMetric. Every getMetric call passes all seven objects to
 * MetricUtils.ObjectHelper.getDeepSize with the same false flag, and nothing is kept between
 * calls.
 */
package oracle.apmaas.agent.runtime.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.runtime.context.SingletonManager;

@MetricObject(type="internal")
public class ObjectSizeMetricListener implements ScheduledMetricListener, InternalMetricListener {

    @Override
    public void setActive(final boolean active) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricType()
     */
    @Override
    public Class getMetricType() {
        return ObjectSizeMetric.class;
    }



    @Override
    public Object getMetric(final String identity) {

        final ObjectSizeMetric metric = new ObjectSizeMetric();

        // Sizes are taken one after another, not as one atomic snapshot, so values in the same
        // metric may reflect slightly different moments.
        metric.instanceCache = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getInstanceCache(), false);
        metric.keyMapManager = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getKeyMapManager(), false);
        metric.metricProcessor = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getMetricProcessor(), false);
        metric.requestInstancesMap = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getRequestTypeRootInfoMap(), false);
        metric.samplingProcessor = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getSamplingProcessor(), false);
        metric.sender = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getSender(), false);
        metric.metricCollector = MetricUtils.ObjectHelper.getDeepSize(SingletonManager.getMetricCollector(), false);

        return metric;
    }

    @Override
    public Object getMetricSet(final String identity, final Object... metrics) {
        // No set is built from the collected metrics.
        return null;
    }

	@Override
	public int getCollectionInterval() {
		// Returns 0, the same value that ThreadPoolMetricListener and
		// InstrumentationMetricListener return.
		return 0;
	}
    
    
}
