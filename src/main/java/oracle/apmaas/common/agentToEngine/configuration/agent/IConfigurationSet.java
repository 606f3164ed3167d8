/*
 * Exposes a batch of configurations and its count, as passed to IConfigurationUpdater.update.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * Several configurations delivered together.
 */
public interface IConfigurationSet
{
    int getSize();

    List<IConfiguration> getConfigurations();
}
