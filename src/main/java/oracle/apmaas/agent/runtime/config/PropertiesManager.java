/*
 * Keeps the agent's custom property values from the Properties configuration and serves them to
 * GlobalDefinitions and CommonProperty once it is registered as their provider, each value limited
 * to an optional since/until window. configurationManagerReady must run first: it stores the
 * ConfigurationManager, subscribes for updates and loads the current configuration. Each received
 * configuration replaces the map as a whole: entries are added through addProperty, and names no
 * longer present are removed. Timed entries get ON/OFF notifications scheduled with the
 * ConfigurationManager, which come back through configurationElementActivate. The remaining
 * entries are written to the manager's cache after refreshes, removals and expiries.
 */
package oracle.apmaas.agent.runtime.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IPropertySetting;
import oracle.apmaas.common.agentToEngine.configuration.agent.IPropertySettings;
import oracle.apmaas.common.agentToEngine.configuration.agent.PropertySettings;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.property.CommonProperty;
import oracle.apmaas.common.utility.property.ICommonPropertyChange;
import oracle.apmaas.common.utility.property.ICommonPropertyProvider;

/**
 * This class manages all configuration changes to custom property settings configuration. This class is also
 * a property data provider for configuration/setting/trace level dependent property values.
 * The behaviour of this class is as follows:<br/>
 * - At start time, when the Configuration Manager is available, this class requests its own configuration
 * to be informed of the current configuration at that time<br/>
 * - Then, when a configuration is received, this class always works with the complete configuration
 * provided. The process is to first remove any existing setting and then apply the new configuration.<br/>
 */
public class PropertiesManager implements IRefreshConfigurationCallback, 
        IPropertyProvider, IConfigurationElementTimer,ICommonPropertyProvider {

    // Logger
    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);
    
    // Configuration Manager
    private ConfigurationManager m_configurationManager;
    
    // Custom properties settings
    private ConcurrentHashMap<String, ConfigProperty> 
                                 m_configProperties = new ConcurrentHashMap<String,ConfigProperty>();

    /**
     * Timestamp of the last refresh processed; used only to stamp the cache write that follows it.
     */
    volatile private long m_lastConfigTS;

    public PropertiesManager() {
    }

    /**
     * The manager is stored before the initial load because addProperty and removeProperty
     * schedule notifications through it. The providers are registered only after that load, so
     * their first lookups see the current values.
     */
    void configurationManagerReady(ConfigurationManager configurationManager) {
        m_configurationManager = configurationManager;
        configurationManager.subscribe(ConfigurationTypeEnum.Properties, this);
        processPropertyConfiguration((PropertySettings) 
          configurationManager.getConfiguration(ConfigurationTypeEnum.Properties));
        GlobalDefinitions.registerPropertyProvider(this);
        CommonProperty.registerPropertyProvider(this);
    }

    /**
     * Every refresh is reprocessed in full; nothing is compared against m_lastConfigTS here.
     */
    @Override
    public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {
        s_logger.log(Level.INFO,
                "Processing new Properties configuration "+StringUtil.dateForTrace(timestamp));
        processPropertyConfiguration((PropertySettings) 
          m_configurationManager.getConfiguration(ConfigurationTypeEnum.Properties));
        
        // The cache copy is stamped with the received timestamp plus one, so a refresh stamped
        // 1000 is written as 1001.
        m_lastConfigTS = timestamp;
        writeConfigToCache(m_lastConfigTS + 1);
    }

    /**
     * Rebuilds a PropertySettings from the original setting of each stored entry, including
     * entries whose since time has not come yet, and hands it to the ConfigurationManager's cache.
     * An empty map yields an empty list.
     */
    @SuppressWarnings("unchecked")
    private void writeConfigToCache(long timeStamp) {
        IPropertySettings ps = new PropertySettings();
        ps.setPropertySettings(new ArrayList<IPropertySetting>());
        if (m_configProperties.size() > 0) {
            Iterator<Map.Entry<String, ConfigProperty>> itr = m_configProperties.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ConfigProperty> entry = itr.next();
                ps.getProperties().add(entry.getValue().prop);
            }           
        }
        s_logger.log(Level.INFO,
                "Caching property configuration to disk file.");
        ps.getHeader().setTimestamp(timeStamp);
        m_configurationManager.writeConfigToCache(ConfigurationTypeEnum.Properties, ps);
    }

    /**
     * Each stored name goes through removeProperty, which also schedules an immediate OFF
     * notification for it. The ConcurrentHashMap key iterator tolerates removals during the loop.
     * The cache is rewritten only if at least one entry existed.
     */
    @Override
    public void removedConfiguration(ConfigurationTypeEnum type) {
        s_logger.log(Level.INFO, "Properties configuration has been removed");
        boolean configUpdated = false;
        for (Iterator<String> propName = m_configProperties.keySet().iterator();
                propName.hasNext();) {
            removeProperty(propName.next());
            configUpdated = true;
        }
        if (configUpdated) {
            writeConfigToCache(System.currentTimeMillis());
        }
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
    
    /* PUBLIC ACCESS TO PROPERTIES */
    
    public String getProperty(String name) {
        // An entry counts only inside its window. Before a nonzero since it is hidden but kept.
        // After a nonzero until it is removed from the map and the cache is rewritten before null
        // is returned. For example, with since = now + 60000 the value reads as null for the next
        // minute, unless an ON notification has reset since to 0.
        ConfigProperty propValue = m_configProperties.get(name);
        if (propValue != null) {
            // Check times
            long now = System.currentTimeMillis();
            if (propValue.since != 0 && now < propValue.since) {
                return null;
            } else if (propValue.until != 0 && now > propValue.until) {
                m_configProperties.remove(name);
                writeConfigToCache(now);
                return null;
            }
            return propValue.value;
        }
        return null;
    }
    
    @Override
    public IPropertySetting getPropertySetting(String name) {
        // Applies the same window rules as getProperty, but returns the original setting object
        // instead of its string value.
        ConfigProperty propValue = m_configProperties.get(name);
        if (propValue != null) {
            // Check times
            long now = System.currentTimeMillis();
            if (propValue.since != 0 && now < propValue.since) {
                return null;
            } else if (propValue.until != 0 && now > propValue.until) {
                m_configProperties.remove(name);
                writeConfigToCache(now);
                return null;
            }
            return propValue.prop;
        }
        return null;
    }

    /**
     * Process property configurations that are about to be deployed
     * @param configuration property settings that come for initial deployment or updates are applied
     */
    private void processPropertyConfiguration(PropertySettings configuration) {
        
        // Validate configuration
        if (configuration == null ||
              configuration.getProperties() == null ||
              configuration.getType() != ConfigurationTypeEnum.Properties) {
            // A null configuration, a null list or a configuration of another type leaves the
            // current entries untouched.
            return;
        }
        // Process new configuration
        Set<String> names = new HashSet<String>();
        for (IPropertySetting property : configuration.getProperties()) {
            String name = property.getName();
            // Names are normalized to carry the agent prefix, so 'x.y' and
            // 'oracle.apmaas.agent.x.y' map to the same entry. The set of normalized names drives
            // the removal pass below.
            if (!name.startsWith("oracle.apmaas.agent.")) {
                name = "oracle.apmaas.agent."+name;
            }
            names.add(name);
            long now = System.currentTimeMillis();
            long until = property.getUntilAsLong(); 
            // A setting already past its until time is dropped directly, without the OFF
            // notification that removeProperty would schedule. Its name still goes into the set.
            if (until != 0 && until <= now) {
                 m_configProperties.remove(name);
            } else {
                 addProperty(name, property.getValue(), property.getSinceAsLong(), 
                   property.getUntilAsLong(), property);
            }
        }
        // Remove the existing settings that the new configuration no longer holds
        for (String name : m_configProperties.keySet()) {
            if (!names.contains(name)) {
                removeProperty(name);
            }
        }
    }
    
    /**
     * Add a property right away and setup timers if property settings start/stop in the future
     */
    public void addProperty(String propertyName, String propertyValue, long since, long until,
                            IPropertySetting prop) {
        long now = System.currentTimeMillis();
        ConfigProperty cp = new ConfigProperty();
        // Negative bounds are stored as 0, meaning unbounded; the checks below use the raw
        // arguments.
        cp.since = since < 0 ? 0 : since;
        cp.until = until < 0 ? 0 : until;
        cp.value = propertyValue;
        cp.prop = prop;
        // Discard property if it has already expired
        if (until > 0 && until < now) {
            s_logger.log(Level.INFO,
                    "Property '"+propertyName+"' for value '"+propertyValue+"' has an 'until' date ("
                    +StringUtil.dateForTrace(until)
                    +") defined in the past. This property setting is ignored.");
            return;
        } else if (until > 0 && since > 0 && until < since) {
            s_logger.log(Level.INFO,
                    "Property '"+propertyName+"' for value '"+propertyValue+"' has an 'until' date ("
                    +StringUtil.dateForTrace(until)
                    +") more recent than the 'since' date ("+StringUtil.dateForTrace(since)+"). "+
                    "This property setting is ignored.");
            return;
        }
        String info = "Setting configuration property '"+propertyName+
                "' for value '"+propertyValue+"'";
        // The window text is appended only when a bound is set; a zero bound prints as now or
        // forever.
        if (since > 0 || until > 0) {
            info += "' from '"+(since==0?"now":StringUtil.dateForTrace(since))+
                  "' to '"+(until==0?"forever":StringUtil.dateForTrace(until))+"'";
        }
        s_logger.log(Level.INFO, info);
        // Putting an entry under an existing name replaces the earlier one. Pending notifications
        // still carry the old object, so an OFF for it cannot remove the new entry.
        m_configProperties.put(propertyName, cp);
        // An ON notification is scheduled in every case, with since passed through even when it is
        // 0; an OFF notification is scheduled only when until is set.
        m_configurationManager.scheduleForNotification(STATE.ON, propertyName, cp, since, this);
        if (until > 0) {
            m_configurationManager.scheduleForNotification(STATE.OFF, propertyName, cp, until, this);
        }
    }
    
    /**
     * Remove property either because is has expired or because of a configuration change
     */
    public void removeProperty(String propertyName) {
        // An unknown name does nothing. Otherwise an OFF notification with time 0 is scheduled, so
        // the change is signalled and cached through configurationElementActivate.
        ConfigProperty cp = m_configProperties.remove(propertyName);
        if (cp != null) {
            m_configurationManager.scheduleForNotification(STATE.OFF, propertyName, cp, 0, this);
        }
    }

    /**
     * ON clears the entry's since so getProperty serves it, then signals the change. OFF removes
     * the name only if it still maps to this exact entry, signals the change, drops the
     * common-property callback registered for that name and rewrites the cache.
     */
    @Override
    public void configurationElementActivate(STATE state, String name, Object reference) {
        if (state == STATE.ON) {
            // Activate new property value
            ((ConfigProperty) reference).since = 0;
            GlobalDefinitions.signalPropertyValueChange(name);
        } else if (state == STATE.OFF) {
            m_configProperties.remove(name, reference);
            GlobalDefinitions.signalPropertyValueChange(name);
            m_commonCallbacks.remove(name);
            writeConfigToCache(System.currentTimeMillis());
        }
    }
    
    /* A property of a specific configuration */
    private class ConfigProperty {
        /**
         * The original setting, returned by getPropertySetting and written to the cache. since and
         * until are epoch milliseconds, with 0 meaning unbounded; they are volatile because
         * configurationElementActivate resets since while readers check it.
         */
        IPropertySetting prop;
        volatile long since;
        volatile long until;
        String value;
    }

    /**
     * Reads through GlobalDefinitions, not from this map directly.
     */
    public String getCommonProperty(String name) {
        return GlobalDefinitions.getProperty(name);
    }
    
    /**
     * Holds one wrapper per property name; a later registration for the same name replaces it, and
     * an OFF notification drops it.
     */
    private Map<String,IPropertyUpdate> m_commonCallbacks = new ConcurrentHashMap<String,IPropertyUpdate>();
    
    /**
     * Adapts the common callback to IPropertyUpdate and registers it with GlobalDefinitions for
     * updates to that name.
     */
    public void registerForCommonPropertyChange(String name, final ICommonPropertyChange callback) {
        IPropertyUpdate pu = new IPropertyUpdate() {
            @Override
            public void updatedProperty(String propertyName) {
                callback.propertyValueChanged(propertyName);
            }
        };
        m_commonCallbacks.put(name, pu);
        GlobalDefinitions.registerForValueUpdate(name, pu);
    }

    /**
     * Fires a value-change signal for the browser injection type property so that its listeners
     * re-read it.
     */
    public void reportPropertyConfiguration() {
        
        // signal browser injection type property
        GlobalDefinitions.signalPropertyValueChange("oracle.apmaas.agent.browser.injectionType");
        
    }
}
