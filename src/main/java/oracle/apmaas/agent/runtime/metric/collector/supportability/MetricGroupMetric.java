/*
 * Holds one sample of agent self-monitoring counters and exposes it in two ways: through the
 * MetricGroupMXBean getters and, via getMetricGroupSet, as four metric groups tagged with a
 * managed entity id. MetricGroupListener fills the public fields directly and later passes the
 * object back to build the set. The MetricField annotations give each field its reported name.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricField;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.runtime.metric.collector.supportability.em.MetricGroup;
import oracle.apmaas.agent.runtime.metric.collector.supportability.em.MetricGroupSet;

@MetricObject(type = "support")
public class MetricGroupMetric implements AggregateMetric, MetricGroupMXBean
{
    /**
     * Fields are public so the listener can assign them without setters; each has a matching
     * read-only getter below.
     */
    @MetricField(name = "BytesSent")
    public long bytesSent;

    @MetricField(name = "BytesReceived")
    public long bytesReceived;

    @MetricField(name = "DataServiceConnects")
    public long dataServiceConnects;

    @MetricField(name = "DataServiceErrors")
    public long dataServiceErrors;

    @MetricField(name = "MessageServiceConnects")
    public long messageServiceConnects;

    @MetricField(name = "MessageServiceErrors")
    public long messageServiceErrors;

    @MetricField(name = "ObservationMetricsSent")
    public long observationMetricsSent;

    @MetricField(name = "ObservationDiscoverySent")
    public long observationDiscoverySent;

    @MetricField(name = "ObservationInstanceSent")
    public long observationInstanceSent;

    /**
     * Filled from ObservationMetricCollector rather than from the sender.
     */
    @MetricField(name = "RequestTypesTotal")
    public long requestTypesTotal;

    @MetricField(name = "DiscoveryNeededReceived")
    public long discoveryNeededReceived;

    @MetricField(name = "ConfigurationReceived")
    public long configurationReceived;

    /**
     * Copied from AgentStartup when sampled and reported in its own agent group.
     */
    @MetricField(name = "AgentStartupTime")
    public long agentStartupTime;

    /**
     * Getters return the stored field without recomputing, so repeated reads of one sample give
     * the same values.
     */
    @Override
    public long getBytesSent()
    {
        return bytesSent;
    }

    @Override
    public long getBytesReceived()
    {
        return bytesReceived;
    }

    @Override
    public long getDataServiceConnects()
    {
        return dataServiceConnects;
    }

    @Override
    public long getDataServiceErrors()
    {
        return dataServiceErrors;
    }

    @Override
    public long getMessageServiceConnects()
    {
        return messageServiceConnects;
    }

    @Override
    public long getMessageServiceErrors()
    {
        return messageServiceErrors;
    }

    @Override
    public long getObservationMetricsSent()
    {
        return observationMetricsSent;
    }

    @Override
    public long getObservationDiscoverySent()
    {
        return observationDiscoverySent;
    }

    @Override
    public long getObservationInstanceSent()
    {
        return observationInstanceSent;
    }

    @Override
    public long getRequestTypesTotal()
    {
        return requestTypesTotal;
    }

    @Override
    public long getDiscoveryNeededReceived()
    {
        return discoveryNeededReceived;
    }

    @Override
    public long getConfigurationReceived()
    {
        return configurationReceived;
    }

    @Override
    public long getAgentStartupTime()
    {
        return agentStartupTime;
    }

    /**
     * Builds a new set on each call from the current field values; meId is passed on unchecked,
     * and MetricGroupListener calls this only with a non-empty id.
     */
    public MetricGroupSet getMetricGroupSet(String meId)
    {
        MetricGroupSet mgs = new MetricGroupSet();

        // Traffic group: bytes sent and received.
        mgs.addMetricGroup(MetricGroup.createMetricCommunication(meId, bytesSent, bytesReceived));
        // The observation group takes six long counters, so its argument order must match the
        // factory's parameter order; a swap would still compile.
        mgs.addMetricGroup(MetricGroup.createMetricObservation(meId, observationMetricsSent, observationInstanceSent, observationDiscoverySent, requestTypesTotal, discoveryNeededReceived,
                configurationReceived));
        // Errors come before connects for both services in this call, so keep that order in step
        // with the factory signature.
        mgs.addMetricGroup(MetricGroup.createMetricStatus(meId, dataServiceErrors, dataServiceConnects, messageServiceErrors, messageServiceConnects));
        // The agent group carries only the startup time.
        mgs.addMetricGroup(MetricGroup.createMetricAgent(meId, agentStartupTime));
        return mgs;
    }
}
