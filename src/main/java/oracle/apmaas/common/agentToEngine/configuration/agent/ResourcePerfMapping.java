/*
 * Plain bean for one resource entry that maps a type and a name to a latency and to the names of
 * the factors it uses; Jackson fills it through the setters.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource of the "ResourceManager" configuration: {"type":"EntryPoints","name":"SIMULATOR","latency":0,
 * "factors":["HeapMemory"]}; a resource without type is named alone (e.g. "ApmAgent").
 */
public class ResourcePerfMapping implements IResourcePerfMapping
{
    private String m_type;
    private String m_name;
    /**
     * Stays 0 when the JSON gives no latency.
     */
    private long m_latency;
    /**
     * Starts empty, and setFactors replaces null with an empty list, so getFactors never returns
     * null.
     */
    private List<String> m_factors = new ArrayList<String>();

    @Override
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public long getLatency()
    {
        return m_latency;
    }

    public void setLatency(long latency)
    {
        m_latency = latency;
    }

    @Override
    public List<String> getFactors()
    {
        return m_factors;
    }

    public void setFactors(List<String> factors)
    {
        m_factors = factors == null ? new ArrayList<String>() : factors;
    }
}
