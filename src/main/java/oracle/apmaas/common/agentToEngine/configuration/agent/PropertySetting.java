/*
 * Bean for one override of the "Properties" configuration. The since and until texts are kept as
 * given for JSON output; each setter also parses them into ms for getSinceAsLong and
 * getUntilAsLong, which are left out of the JSON.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One property override of the "Properties" configuration. JSON: {"name":..., "value":..., "since":..., "until":...,
 * "identityLongKey":...}; since/until are optional (ms since the epoch; absent or 0 = no limit).
 */
public class PropertySetting implements IPropertySetting
{
    private String m_name;
    private String m_value;
    private String m_since;
    private String m_until;
    private long m_sinceMillis;
    private long m_untilMillis;
    private String m_identityLongKey;

    public PropertySetting()
    {
    }

    /**
     * Goes through setSince and setUntil so the times are checked and parsed the same way as when
     * JSON is read.
     */
    public PropertySetting(String name, String value, String since, String until, String identityLongKey)
    {
        m_name = name;
        m_value = value;
        setSince(since);
        setUntil(until);
        m_identityLongKey = identityLongKey;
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
    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public String getSince()
    {
        return m_since;
    }

    public void setSince(String since)
    {
        // Parsing runs before the assignment, so a non-numeric text such as "tomorrow" throws and
        // leaves both fields unchanged; " 1500 " is trimmed to 1500, and null or blank gives 0.
        m_sinceMillis = ConfigurationBase.parseTime(since);
        m_since = since;
    }

    public String getUntil()
    {
        return m_until;
    }

    public void setUntil(String until)
    {
        m_untilMillis = ConfigurationBase.parseTime(until);
        m_until = until;
    }

    @Override
    @JsonIgnore
    public long getSinceAsLong()
    {
        return m_sinceMillis;
    }

    @Override
    @JsonIgnore
    public long getUntilAsLong()
    {
        return m_untilMillis;
    }

    @Override
    public String getIdentityLongKey()
    {
        return m_identityLongKey;
    }

    public void setIdentityLongKey(String identityLongKey)
    {
        m_identityLongKey = identityLongKey;
    }
}
