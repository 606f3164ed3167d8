/*
 * Plain holder for one map's type label, entry count and byte size. Producers fill its public
 * fields directly, and its read-only getters satisfy MapMetricMXBean so the values can be
 * published through JMX.
 */
package oracle.apmaas.agent.runtime.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "internal")
public class MapMetric implements MapMetricMXBean {

    public String type;
    public int mapSize;
    public long byteSize;

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.MapMetricMXBean#getType()
     */
    @Override
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.MapMetricMXBean#getMapSize()
     */
    @Override
    public int getMapSize() {
        return mapSize;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.runtime.metric.collector.internal.MapMetricMXBean#getByteSize()
     */
    @Override
    public long getByteSize() {
        return byteSize;
    }
}
