/*
 * Builds one named group of long-valued metrics for an entity id, stamped with the time the group
 * was created. Only the four static factories can construct a group: each fixes the group name and
 * puts its keys in a fixed order before returning. The getters expose the fields to whatever
 * serializes the group, such as MetricGroupSet, which collects groups into one observation.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability.em;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metric group of the agent's managed entity for the EM channel: the entity id, the group name, the collection
 * time and the metric values by name.
 */
public class MetricGroup
{
    private final String m_entityId;
    private final String m_metricGroup;
    /**
     * Read from the wall clock in epoch milliseconds when the object is built, so it records when
     * the factory was called, not when the group is later sent.
     */
    private final long m_collectionTs = System.currentTimeMillis();
    /**
     * LinkedHashMap keeps insertion order, so iterating the map gives the metrics in the order the
     * factory put them, e.g. BytesSent before BytesReceived.
     */
    private final Map<String, Long> m_metrics = new LinkedHashMap<String, Long>();

    /**
     * Private, so every group comes from a factory and always has a known group name.
     */
    private MetricGroup(String entityId, String metricGroup)
    {
        m_entityId = entityId;
        m_metricGroup = metricGroup;
    }

    /**
     * Values are stored as passed; nothing rejects negative or zero counts.
     */
    public static MetricGroup createMetricCommunication(String meId, long bytesSent, long bytesReceived)
    {
        MetricGroup group = new MetricGroup(meId, "Communication");
        group.m_metrics.put("BytesSent", bytesSent);
        group.m_metrics.put("BytesReceived", bytesReceived);
        return group;
    }

    /**
     * The six counters go into the map in parameter order, which is also their iteration order.
     */
    public static MetricGroup createMetricObservation(String meId, long observationMetricsSent, long observationInstanceSent,
            long observationDiscoverySent, long requestTypesTotal, long discoveryNeededReceived, long configurationReceived)
    {
        MetricGroup group = new MetricGroup(meId, "Observation");
        group.m_metrics.put("ObservationMetricsSent", observationMetricsSent);
        group.m_metrics.put("ObservationInstanceSent", observationInstanceSent);
        group.m_metrics.put("ObservationDiscoverySent", observationDiscoverySent);
        group.m_metrics.put("RequestTypesTotal", requestTypesTotal);
        group.m_metrics.put("DiscoveryNeededReceived", discoveryNeededReceived);
        group.m_metrics.put("ConfigurationReceived", configurationReceived);
        return group;
    }

    /**
     * Error and connect counts for the data service and the message service, stored in that order.
     */
    public static MetricGroup createMetricStatus(String meId, long dataServiceErrors, long dataServiceConnects, long messageServiceErrors,
            long messageServiceConnects)
    {
        MetricGroup group = new MetricGroup(meId, "Status");
        group.m_metrics.put("DataServiceErrors", dataServiceErrors);
        group.m_metrics.put("DataServiceConnects", dataServiceConnects);
        group.m_metrics.put("MessageServiceErrors", messageServiceErrors);
        group.m_metrics.put("MessageServiceConnects", messageServiceConnects);
        return group;
    }

    public static MetricGroup createMetricAgent(String meId, long agentStartupTime)
    {
        MetricGroup group = new MetricGroup(meId, "Agent");
        group.m_metrics.put("AgentStartupTime", agentStartupTime);
        return group;
    }

    public String getEntityId()
    {
        return m_entityId;
    }

    public String getMetricGroup()
    {
        return m_metricGroup;
    }

    public long getCollectionTs()
    {
        return m_collectionTs;
    }

    /**
     * Returns the map itself, not a copy, so a caller that changes it changes this group.
     */
    public Map<String, Long> getMetrics()
    {
        return m_metrics;
    }
}
