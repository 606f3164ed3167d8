/*
 * Bean for one "loggerSettings" entry of the Trace configuration; Jackson sets whichever of
 * className and functionalArea the JSON carries, plus traceLevel, and any field left unset stays
 * null.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * Trace level of one logger of the "Trace" configuration: {"className":...} or {"functionalArea":...}, and "traceLevel".
 */
public class LoggerSetting implements ILoggerSetting
{
    private String m_className;
    private String m_functionalArea;
    private TraceLevel m_traceLevel;

    @Override
    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
    }

    @Override
    public String getFunctionalArea()
    {
        return m_functionalArea;
    }

    public void setFunctionalArea(String functionalArea)
    {
        m_functionalArea = functionalArea;
    }

    @Override
    public TraceLevel getTraceLevel()
    {
        return m_traceLevel;
    }

    /**
     * Jackson maps the JSON text onto a TraceLevel constant by its name, as in "FINE".
     */
    public void setTraceLevel(TraceLevel traceLevel)
    {
        m_traceLevel = traceLevel;
    }
}
