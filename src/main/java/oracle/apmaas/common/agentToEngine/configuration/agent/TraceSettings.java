/*
 * Holds the Trace configuration: a list of logger settings that is checked as it is set, and an
 * optional since/until window. The window is kept both as the raw strings written back to JSON and
 * as millisecond values parsed once in the setters. Jackson ignores the long getters, so only the
 * strings are serialized, and readers get the parsed values without parsing again.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The "Trace" configuration (Trace.json): {"type":"Trace","since":...,"until":...,"loggerSettings":[...]}; since/until
 * are optional (ms since the epoch; absent or 0 = no limit).
 */
public class TraceSettings extends ConfigurationBase implements ITraceSettings
{
    private List<ILoggerSetting> m_loggerSettings = new ArrayList<ILoggerSetting>();
    private String m_since;
    private String m_until;
    private long m_sinceMillis;
    private long m_untilMillis;

    public TraceSettings()
    {
        super(ConfigurationTypeEnum.Trace);
    }

    @Override
    public List<ILoggerSetting> getLoggerSettings()
    {
        return m_loggerSettings;
    }

    @JsonDeserialize(contentAs = LoggerSetting.class)
    public void setLoggerSettings(List<ILoggerSetting> loggerSettings)
    {
        // A missing list becomes empty, which passes the checks below.
        if (loggerSettings == null)
        {
            loggerSettings = new ArrayList<ILoggerSetting>();
        }
        for (ILoggerSetting setting : loggerSettings)
        {
            if (setting == null || setting.getTraceLevel() == null)
            {
                throw new IllegalArgumentException("Every logger setting needs a \"traceLevel\"");
            }
            // Blank counts as empty, so a className of "  " with a null functionalArea is
            // rejected.
            if (isEmpty(setting.getClassName()) && isEmpty(setting.getFunctionalArea()))
            {
                throw new IllegalArgumentException("Every logger setting needs a \"className\" or a \"functionalArea\"");
            }
        }
        // Assigned only after every entry has passed, so a failing list leaves the previous
        // settings in place.
        m_loggerSettings = loggerSettings;
    }

    public String getSince()
    {
        return m_since;
    }

    public void setSince(String since)
    {
        // Parsed before the string is stored, so if parseTime throws, neither field changes.
        m_sinceMillis = parseTime(since);
        m_since = since;
    }

    public String getUntil()
    {
        return m_until;
    }

    public void setUntil(String until)
    {
        m_untilMillis = parseTime(until);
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

    private static boolean isEmpty(String value)
    {
        return value == null || value.trim().length() == 0;
    }
}
