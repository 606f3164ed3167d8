package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * An agent configuration of one type. Read from and written as JSON (see {@link ConfigurationBase}).
 */
public interface IConfiguration
{
    ConfigurationTypeEnum getType();

    /**
     * For ConfigurationBase subclasses this is never null.
     */
    ConfigurationHeader getHeader();
}
