/*
 * Snapshot of the sizes of the agent's core singletons, held in public fields and exposed through
 * ObjectSizeMetricMXBean getters. ObjectSizeMetricListener creates a fresh instance on each
 * getMetric call and writes every field from MetricUtils.ObjectHelper.getDeepSize, so an instance
 * is filled once and after that only read.
 */
package oracle.apmaas.agent.runtime.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type="internal")
public class ObjectSizeMetric implements ObjectSizeMetricMXBean {

    /**
     * Each field takes the long that getDeepSize returns for its singleton; requestInstancesMap is
     * filled from SingletonManager.getRequestTypeRootInfoMap, the one field whose name differs
     * from its source getter.
     */
    public long instanceCache, keyMapManager, metricProcessor, requestInstancesMap, samplingProcessor, sender, metricCollector;
    
    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getInstanceCache()
     */
    @Override
    public long getInstanceCache() {
        return instanceCache;
    }
    
    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getKeyMapManager()
     */
    @Override
    public long getKeyMapManager() {
        return keyMapManager;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getMetricProcessor()
     */
    @Override
    public long getMetricProcessor() {
        return metricProcessor;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getRequestInstancesMap()
     */
    @Override
    public long getRequestInstancesMap() {
        return requestInstancesMap;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getSamplingProcessor()
     */
    @Override
    public long getSamplingProcessor() {
        return samplingProcessor;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getSender()
     */
    @Override
    public long getSender() {
        return sender;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricMXBean#getMetricCollector()
     */
    @Override
    public long getMetricCollector() {
        return metricCollector;
    }
}
