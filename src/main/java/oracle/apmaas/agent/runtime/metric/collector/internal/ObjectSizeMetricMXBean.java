package oracle.apmaas.agent.runtime.metric.collector.internal;

/**
 * JMX view of ObjectSizeMetric. The getter names define the attribute names, so renaming one
 * changes what JMX clients see.
 */
public interface ObjectSizeMetricMXBean {

    /**
     * Instance Cache.
     * 
     * @return instanceCache
     */
    public abstract long getInstanceCache();

    /**
     * Key Map Manager.
     * 
     * @return keyMapManager
     */
    public abstract long getKeyMapManager();

    /**
     * Metric Processor.
     * 
     * @return metricProcessor
     */
    public abstract long getMetricProcessor();

    /**
     * Request Instances Map.
     * 
     * @return requestInstancesMap
     */
    public long getRequestInstancesMap();

    /**
     * Sampling Processor.
     * 
     * @return samplingProcessor
     */
    public abstract long getSamplingProcessor();

    /**
     * Sender.
     * 
     * @return sender
     */
    public abstract long getSender();
    
    /**
     * Metric Collector.
     * 
     * @return metricCollector
     */
    public abstract long getMetricCollector();
}
