package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * Header of every configuration: the time (ms since the epoch) the configuration was created or changed.
 * A newer timestamp replaces an older configuration of the same type.
 */
public class ConfigurationHeader
{
    /**
     * 0 means no timestamp was given, and readConfiguration then puts the arrival time in its
     * place.
     */
    private long m_timestamp;

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }
}
