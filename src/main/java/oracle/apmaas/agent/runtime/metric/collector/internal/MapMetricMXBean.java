package oracle.apmaas.agent.runtime.metric.collector.internal;

/**
 * JMX view of MapMetric. It has only getters, so every attribute is read-only through JMX.
 */
public interface MapMetricMXBean {

    /**
     * The type is the type of the MBean attribute.
     *         
     * @return type
     */
    public abstract String getType();

    /**
     * The size is the size of the map.
     *         
     * @return size
     */
    public abstract int getMapSize();

    /**
     * The byteSize is the byteSize of the map.
     *         
     * @return byteSize
     */
    public abstract long getByteSize();
}
