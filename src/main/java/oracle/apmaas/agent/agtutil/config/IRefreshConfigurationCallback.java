package oracle.apmaas.agent.agtutil.config;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

/**
 * Subscriber of a configuration type: validates new configurations and is told when one is applied or removed.
 */
public interface IRefreshConfigurationCallback
{
    void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp);

    void removedConfiguration(ConfigurationTypeEnum type);

    /**
     * A new configuration of the type is handed to each subscriber for validation, and false
     * rejects it.
     */
    boolean validateConfiguration(ConfigurationTypeEnum type, IConfiguration configuration);
}
