/*
 * Holds the factor and resource lists of the ResourceManager configuration. Jackson fills them
 * through the setters, which replace a null list with an empty one. The getters therefore never
 * return null, and they hand out the stored list itself.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The "ResourceManager" configuration (ResourceManager.json): {"type":"ResourceManager","factors":[...],"resources":[...]}.
 */
public class ResourceConfiguration extends ConfigurationBase implements IResourceConfiguration
{
    private List<IPerfFactor> m_factors = new ArrayList<IPerfFactor>();
    private List<IResourcePerfMapping> m_resources = new ArrayList<IResourcePerfMapping>();

    public ResourceConfiguration()
    {
        super(ConfigurationTypeEnum.ResourceManager);
    }

    @Override
    public List<IPerfFactor> getFactors()
    {
        return m_factors;
    }

    /**
     * Jackson builds each element as a PerfFactor, because the IPerfFactor interface cannot be
     * instantiated.
     */
    @JsonDeserialize(contentAs = PerfFactor.class)
    public void setFactors(List<IPerfFactor> factors)
    {
        m_factors = factors == null ? new ArrayList<IPerfFactor>() : factors;
    }

    @Override
    public List<IResourcePerfMapping> getResources()
    {
        return m_resources;
    }

    @JsonDeserialize(contentAs = ResourcePerfMapping.class)
    public void setResources(List<IResourcePerfMapping> resources)
    {
        m_resources = resources == null ? new ArrayList<IResourcePerfMapping>() : resources;
    }
}
