package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * Receiver of the configurations that arrive from the APM service; a remote configuration replaces the
 * active configuration of its type.
 */
public interface IConfigurationUpdater
{
    /**
     * A set can hold configurations of several different types.
     */
    void update(IConfigurationSet configurationSet);

    void update(IConfiguration configuration);
}
