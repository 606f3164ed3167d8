package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * The "ResourceManager" configuration: performance factors and the resources they act on.
 */
public interface IResourceConfiguration extends IConfiguration
{
    List<IPerfFactor> getFactors();

    /**
     * Each resource refers to factors by their IPerfFactor name.
     */
    List<IResourcePerfMapping> getResources();
}
