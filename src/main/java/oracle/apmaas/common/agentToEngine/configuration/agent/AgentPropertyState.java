package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.Arrays;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Observation of the state of an agent configuration property, sent to the APM service: the value(s) in effect,
 * the time they were set and, when they could not be applied, the error code. Its getters are its JSON form.
 */
public class AgentPropertyState implements IAgentPropertyState
{
    /**
     * Fixed at construction, so the property an observation reports never changes.
     */
    private final String m_name;
    private String[] m_value;
    private long m_time;
    private String m_error;
    private String m_identityLongKey;

    public AgentPropertyState(String name)
    {
        m_name = name;
    }

    /**
     * Written as "type" in the JSON so the service can tell this observation from the others in
     * the set.
     */
    @Override
    public ObservationTypeEnum getType()
    {
        return ObservationTypeEnum.AgentPropertyState;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String[] getValue()
    {
        return m_value;
    }

    @Override
    public void setValue(String[] value)
    {
        m_value = value;
    }

    /**
     * This getter is not part of IAgentPropertyState, but because it is public, "time" is still
     * written to the JSON.
     */
    public long getTime()
    {
        return m_time;
    }

    @Override
    public void setTime(long time)
    {
        m_time = time;
    }

    @Override
    public String getError()
    {
        return m_error;
    }

    @Override
    public void setError(String error)
    {
        m_error = error;
    }

    /**
     * Public getter only here, so "identityLongKey" is written to the JSON as well.
     */
    public String getIdentityLongKey()
    {
        return m_identityLongKey;
    }

    @Override
    public void setIdentityLongKey(String identityLongKey)
    {
        m_identityLongKey = identityLongKey;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" before any value is set, and the error is appended only
        // when one is set.
        return "AgentPropertyState[" + m_name + "=" + Arrays.toString(m_value) + (m_error == null ? "" : ", error=" + m_error) + "]";
    }
}
