/*
 * Collects MetricGroup objects into a single observation of type MetricGroupSet and writes it as
 * JSON to a stream. Callers add groups first and then call write, which serializes this object in
 * one pass through the shared JacksonUtils mapper. The list keeps add order and duplicates.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability.em;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;

/**
 * The agent's self-monitoring metric groups (Support.EMStatus), uploaded on their own on the EM channel. JSON form:
 * <pre>{"type":"MetricGroupSet","metricGroups":[{"entityId":..,"metricGroup":"Communication","collectionTs":ms,"metrics":{"BytesSent":..}},..]}</pre>
 */
public class MetricGroupSet implements IGenericObservation
{
    /**
     * A plain ArrayList with no synchronization, so concurrent adds need coordination by the
     * caller.
     */
    private final List<MetricGroup> m_metricGroups = new ArrayList<MetricGroup>();

    public void addMetricGroup(MetricGroup group)
    {
        m_metricGroups.add(group);
    }

    public List<MetricGroup> getMetricGroups()
    {
        // Returns the live list, so changes made through it affect what write produces.
        return m_metricGroups;
    }

    @Override
    public ObservationTypeEnum getType()
    {
        return ObservationTypeEnum.MetricGroupSet;
    }

    @Override
    public void write(OutputStream out) throws IOException
    {
        // Writes every group added so far in one call; a group added after this call appears only
        // in a later write.
        JacksonUtils.getInstance().writeValue(out, this);
    }
}
