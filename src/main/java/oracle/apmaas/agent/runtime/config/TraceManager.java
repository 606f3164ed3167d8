/*
 * Applies the Trace configuration by setting java.util.logging levels on named loggers, optionally
 * only within a since/until window. It returns those loggers to their default levels when the
 * configuration changes, expires or is removed. configurationManagerReady must run first to store
 * the ConfigurationManager, subscribe and load the current configuration. Bulk settings live in
 * one map, and the identity of that map also tags the ON/OFF notifications scheduled through the
 * ConfigurationManager; single settings from setTraceLevel travel as OneTrace objects. Both kinds
 * meet in addTrace and configurationElementActivate, and every change to the two maps happens
 * under m_lock.
 */
package oracle.apmaas.agent.runtime.config;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.ILoggerSetting;
import oracle.apmaas.common.agentToEngine.configuration.agent.ITraceSettings;
import oracle.apmaas.common.agentToEngine.configuration.agent.TraceSettings;
import oracle.apmaas.common.utility.StringUtil;

/**
 * This class manages all configuration changes to custom trace settings configuration.
 * This class assumes that it receives configuration that contains at least one element. This class is not responsible
 * for merging configuration. The behaviour of this class is as follows: <br/>
 * -- elements of the received configuration are being applied<br/>
 */
public class TraceManager implements IRefreshConfigurationCallback, IConfigurationElementTimer {

    // Logger
    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);
    
    // Configuration Manager
    private ConfigurationManager m_configurationManager;
    
    /**
     * Constructor
     */
    public TraceManager() {
    }
    
    /**
     * The manager is stored before the initial load because addTrace schedules notifications
     * through it.
     */
    void configurationManagerReady(ConfigurationManager configurationManager) {
        m_configurationManager = configurationManager;
        configurationManager.subscribe(ConfigurationTypeEnum.Trace, this);
        processTraceConfiguration((ITraceSettings) configurationManager.
                    getConfiguration(ConfigurationTypeEnum.Trace));
    }
    
    /**
     * Timestamps that are not newer than the last processed one are skipped. The field starts at
     * 0, so the first refresh with a positive timestamp is applied.
     */
    @Override
    public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {
        if (timestamp > m_lastTraceConfigTS) {
            s_logger.log(Level.INFO, 
                    "Processing new Trace configuration "+StringUtil.dateForTrace(timestamp));
            processTraceConfiguration((ITraceSettings)
              m_configurationManager.getConfiguration(ConfigurationTypeEnum.Trace));
            m_lastTraceConfigTS = timestamp;
        }
    }

    /**
     * Returns every custom logger to its default level and caches an empty Trace configuration
     * stamped with the current time.
     */
    @Override
    public void removedConfiguration(ConfigurationTypeEnum type) {
        s_logger.log(Level.INFO, "Trace configuration has been removed");
        resetTraces();       
        clearConfigToCache();
    }

    /**
     * Accepts every configuration without inspecting it.
     */
    @Override
    public boolean validateConfiguration(ConfigurationTypeEnum type, 
            IConfiguration configuration) {
        // Nothing to do for now
        return true;
    }
    
    /**
     * A freshly built TraceSettings stands in the cache for having no trace settings.
     */
    private void clearConfigToCache() {
        ITraceSettings traceConfig = new TraceSettings();
        traceConfig.getHeader().setTimestamp(System.currentTimeMillis());
        m_configurationManager.writeConfigToCache(
                  ConfigurationTypeEnum.Trace, traceConfig);
     }
    
    private volatile long m_lastTraceConfigTS;
    
    /**
     * Trace levels (for each trace name) to remember
     */
    private final Object m_lock = new Object();
    /**
     * Logger levels from the latest bulk configuration. The map object itself is the reference
     * passed with scheduled notifications, so replacing it makes older notifications stop
     * matching.
     */
    private ConcurrentMap<String, Level> m_currentTraceSettings = 
            new ConcurrentHashMap<String, Level>();
    /**
     * Levels set one at a time through setTraceLevel, keyed by logger name. OneTrace notifications
     * act only on names still present here.
     */
    private ConcurrentMap<String, Level> m_currentOneTraceSettings = 
            new ConcurrentHashMap<String, Level>();

    /**
     * Set a specific trace level for a specific log trace name
     */
    void setTraceLevel(String logName, Level level) {
        // With no window, the level applies now and never expires.
        setTraceLevel(logName, level, 0, 0);
    }

    /**
     * The name is recorded before addTrace, which applies the level now or schedules its start,
     * and schedules its end when until is set.
     */
    void setTraceLevel(String logName, Level level, long since, long until) {
        synchronized (m_lock) {
            OneTrace ot = new OneTrace();
            ot.logName = logName;
            ot.level = level;
            m_currentOneTraceSettings.put(logName, level);
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.log(Level.FINEST, "setTrace called for log trace name '"+
                        logName+"' and for level '"+level+"'");
            }
            addTrace(since, until, ot);
        }
    }
    
    /**
     * Reset / remove previous custom trace settings if any
     */
    void resetTraces() {
        // Setting a logger's level to null makes it inherit its parent's level again. The bulk map
        // is replaced by a new instance rather than cleared, so configurationElementActivate
        // ignores pending notifications that hold the old map. The single-setting map is cleared
        // in place.
        synchronized (m_lock) {
            for (String trace : m_currentTraceSettings.keySet()) {
                Trace.getLogger(trace).setLevel(null);
                s_logger.log(Level.FINE, "Previous trace '"+trace+
                "' is being reset to its default value.");
            }
            m_currentTraceSettings = new ConcurrentHashMap<String,Level>();
            for (String trace : m_currentOneTraceSettings.keySet()) {
                Trace.getLogger(trace).setLevel(null);
            }
            m_currentOneTraceSettings.clear();
        }
    }

    /**
     * Process trace levels for specific traces
     * @param traces new trace levels for specific traces to apply
     */
    private void processTraceConfiguration(ITraceSettings traces) {
        // A missing configuration or setting list leaves the current levels untouched.
        if (traces == null || traces.getLoggerSettings() == null) {
            return;
        }
        synchronized (m_lock) {
            long now = System.currentTimeMillis();
            List<ILoggerSetting> settings = traces.getLoggerSettings();
            long since = traces.getSinceAsLong();
            long until = traces.getUntilAsLong();
            // The window covers the whole configuration; negative bounds become 0, meaning
            // unbounded.
            since = since < 0 ? 0 : since;
            until = until < 0 ? 0 : until;
            // Discard trace if it has already expired
            if (until > 0 && until < now) {
                // An expired or inverted window rejects the configuration before the reset below
                // runs, so the previous settings stay in force.
                s_logger.log(Level.INFO,
                        "Trace configuration has an 'until' date ("
                        +StringUtil.dateForTrace(until)
                        +") defined in the past. The configuration is ignored.");
                return;
            } else if (until > 0 && since > 0 && until < since) {
                s_logger.log(Level.INFO,
                        "Trace configuration has an 'until' date ("
                        +StringUtil.dateForTrace(until)
                        +") more recent than the 'since' date ("+
                        StringUtil.dateForTrace(since)+"). "+
                        "The configuration is ignored.");
                return;
            }
            // As soon as there is a configuration change, any previous custom
            // trace settings get removed
            resetTraces();
            for (ILoggerSetting setting : settings) {
                String logName = setting.getClassName();
                // Without a class name, the setting names a functional area, which must match a
                // Trace.FunctionalArea constant after upper-casing; for example 'config' resolves
                // to CONFIG. An unknown area skips only this setting. An empty area name is never
                // looked up and is dropped at the empty-name check further down.
                if (StringUtil.isEmpty(logName)) {
                    logName = setting.getFunctionalArea().toString();
                    if (s_logger.isLoggable(Level.FINEST)) {
                        s_logger.log(Level.FINEST, "Parsing functional area trace name '"+logName+"'");
                    }
                    if (StringUtil.isNotEmpty(logName)) {
                        boolean found = false;
                        try {
                            Trace.FunctionalArea fa = Trace.FunctionalArea.valueOf(logName.toUpperCase());
                            if (fa != null && StringUtil.isNotEmpty(fa.toString())) {
                                logName = fa.name();
                                found = true;
                                if (s_logger.isLoggable(Level.FINEST)) {
                                    s_logger.log(Level.FINEST, "Log trace name found as a functional area: '"+logName+"'");
                                }
                            }
                        } catch (IllegalArgumentException ee) {
                            s_logger.log(Level.FINE, "Functional Area '"+logName+"' unknown - log name is ignored", ee);
                        }
                        if (!found) {
                            s_logger.log(Level.INFO, "Specified Functional Area '"+logName+
                                    "' in trace settings is unknown - this setting will be ignored");
                            continue;
                        }
                    }
                } else if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.log(Level.FINEST, "Log trace name defined for class: '"+logName+"'");
                }
                // The trace level's enum name goes to Level.parse, which accepts standard level
                // names such as FINE. An unknown name makes Level.parse throw
                // IllegalArgumentException, which is not caught here.
                String levelName = setting.getTraceLevel().name();
                Level level = Level.parse(levelName);
                if (StringUtil.isNotEmpty(logName)) {
                    // A level takes effect at once only when the window has started. The map still
                    // records it, so a later ON notification can apply it.
                    if (since == 0 || now > since) {
                        Trace.getLogger(logName).setLevel(level);
                    }
                    m_currentTraceSettings.put(logName, level);
                }
            }
            // The whole map is passed as one unit. addTrace therefore re-applies every level if
            // the window has started, or schedules a single ON for the map, plus a single OFF when
            // until is set.
            addTrace(since, until, m_currentTraceSettings);
        }
    }
        
    /**
     * Add a trace right away and setup timers if trace settings start/stop in the future
     */
    private void addTrace(long since, long until, Object ref) {
        // ref is either the current bulk map or a OneTrace. Both kinds are scheduled under the
        // name 'trace', so on activation the reference, not the name, tells them apart.
        long now = System.currentTimeMillis();
        // Discard trace if it has already expired
        if (until > 0 && until < now) {
          // An expired window neither applies nor schedules anything.
          return;
        }
        // Trace setting does not start in the future - apply right away
        // since == NOW
        if (since == 0 || now > since) {
            if (ref == m_currentTraceSettings) {
                for (String trace : m_currentTraceSettings.keySet()) {
                    changeTraceSetting(trace, m_currentTraceSettings.get(trace));
                }
            } else {
                OneTrace ot = (OneTrace) ref;
                changeTraceSetting(ot.logName, ot.level);
            }
        } else { // since > NOW
            if (since > 0) {
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.log(Level.FINEST, "Scheduling trace setting to start at "+
                        StringUtil.dateForTrace(since));
                }
                m_configurationManager.scheduleForNotification(STATE.ON, "trace", ref, since, this);
            }
        }
        if (until > 0) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.log(Level.FINEST, "Scheduling trace setting to end at "+
                    StringUtil.dateForTrace(until));
             }
            m_configurationManager.scheduleForNotification(STATE.OFF, "trace", ref, until, this);
        }
    }
    
    /**
     * Attach new trace level to specific trace
     */
    private void changeTraceSetting(String trace, Level level) {
        // A null level is logged as default and makes the logger follow its parent's level.
        Trace.getLogger(trace).setLevel(level);
        s_logger.log(Level.INFO, 
                "Changing log trace '"+trace+"' to level '"+
                        (level==null?"default":level.getName())+"'");
    }

    /**
     * A bulk notification acts only if it carries the current map. ON applies every stored level;
     * OFF resets them all, replaces the map and caches an empty configuration. A OneTrace
     * notification acts only while its name is still recorded; OFF resets that logger and forgets
     * the name.
     */
    @Override
    public void configurationElementActivate(STATE state, String name, Object reference) {
        synchronized (m_lock) {
            if (reference == m_currentTraceSettings) {
                for (String trace : m_currentTraceSettings.keySet()) {
                    changeTraceSetting(trace, 
                      state == STATE.ON ? m_currentTraceSettings.get(trace) : null);
                }
                if (state == STATE.OFF) {
                    m_currentTraceSettings = new ConcurrentHashMap<String,Level>();
                    clearConfigToCache();
                }
            } else if (reference instanceof OneTrace) {
                OneTrace ot = (OneTrace) reference;
                if (m_currentOneTraceSettings.containsKey(ot.logName)) {
                    changeTraceSetting(ot.logName, state == STATE.ON ? ot.level : null);
                    if (state == STATE.OFF) {
                        m_currentOneTraceSettings.remove(ot.logName);
                    }
                }
            }            
        }
    }
    
    /**
     * Holds one logger name and level from setTraceLevel and serves as the notification reference.
     */
    private class OneTrace {
        String logName;
        Level level;
    }
}
