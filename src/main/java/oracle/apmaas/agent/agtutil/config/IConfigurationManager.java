/*
 * Contract through which agent code looks up the configuration of one ConfigurationTypeEnum,
 * subscribes callbacks to a type, adds single properties or IAgentPropertyState entries to the
 * active configuration, and releases the manager with cleanup.
 */
package oracle.apmaas.agent.agtutil.config;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IAgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

/**
 * Holder of the agent's active configurations, one per type, and of their subscribers.
 */
public interface IConfigurationManager
{
    IConfiguration getConfiguration(ConfigurationTypeEnum type);

    void subscribe(ConfigurationTypeEnum type, IRefreshConfigurationCallback callback);

    void addProperty(String propertyName, String propertyValue);

    void addToActiveConfiguration(IAgentPropertyState config);

    void cleanup();
}
