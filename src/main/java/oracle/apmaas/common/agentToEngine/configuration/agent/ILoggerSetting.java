package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * Trace level of one logger, named either by a class name or by an agent functional area (e.g. CONFIG).
 */
public interface ILoggerSetting
{
    /** Levels a logger can be set to; the names are those of java.util.logging.Level. */
    enum TraceLevel { OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL }

    /**
     * One of class name and functional area names the logger; the one left unset is null.
     */
    String getClassName();

    String getFunctionalArea();

    TraceLevel getTraceLevel();
}
