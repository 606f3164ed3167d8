/*
 * Gives the simulator one shared agent configuration manager, created lazily on the first
 * getInstance call. The class adds no behaviour of its own: every override calls the same
 * ConfigurationManager method with the same arguments and returns its result. Configuration reads,
 * updates, subscriptions, cache writes and trace-level changes therefore behave exactly as in the
 * parent. Callers must go through getInstance because the constructor is private.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.util.logging.Level;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IAgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationSet;

/**
 * A wrapper around the Agent Configuration Manager, acting as its own singleton.
 */
public class SimConfigurationManager extends ConfigurationManager {
    
    /**
     * Volatile so that a thread which reads a non-null value at the first check also sees the
     * object fully constructed; without it, double-checked locking could hand out a partly built
     * manager.
     */
    private static volatile SimConfigurationManager instance;
    
    /**
     * Singleton for the configuration manager - allow the simulator to have one 
     * configuration manager.
     */
    public static SimConfigurationManager getInstance() {    
        // Fast path without locking once the instance exists, so only the first calls pay for the
        // monitor.
        if (instance == null) {
            synchronized (SimConfigurationManager.class) {
                // Re-checked under the lock: if threads A and B both pass the outer check while it
                // is null, A creates the manager, and B, entering afterwards, finds it set and
                // reuses it instead of building a second one.
                if (instance == null) {
                    instance = new SimConfigurationManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Constructs our manager as an instance, as a singleton. 
     */
    private SimConfigurationManager() {
        // Private, so no code outside this class can create a second manager; the parent
        // constructor does all the set-up.
        super();
    }

    /**
     * From here on each method delegates straight to the parent, so changing one of these is the
     * place to give the simulator behaviour that differs from the regular agent.
     */
    @Override
    public void addToActiveConfiguration(IAgentPropertyState config) {
        super.addToActiveConfiguration(config);
    }

    @Override
    public void reportActiveConfiguration() {
        super.reportActiveConfiguration();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public String getConfigurationDirectory() {
        return super.getConfigurationDirectory();
    }

    @Override
    public String getCacheConfigurationDirectory() {
        return super.getCacheConfigurationDirectory();
    }

    @Override
    public IConfiguration getConfiguration(ConfigurationTypeEnum type) {
        return super.getConfiguration(type);
    }

    @Override
    public void subscribe(ConfigurationTypeEnum type,
            IRefreshConfigurationCallback callback) {
        super.subscribe(type, callback);
    }

    @Override
    public void unsubscribe(ConfigurationTypeEnum type,
            IRefreshConfigurationCallback callback) {
        super.unsubscribe(type, callback);
    }

    @Override
    public boolean hasNewConfiguration(ConfigurationTypeEnum type,
            long timestamp) {
        return super.hasNewConfiguration(type, timestamp);
    }

    @Override
    public void update(IConfigurationSet configurationSet) {
        super.update(configurationSet);
    }

    @Override
    public void update(IConfiguration configuration) {
        super.update(configuration);
    }

    @Override
    public void writeConfigToCache(ConfigurationTypeEnum type,
            IConfiguration config) {
        super.writeConfigToCache(type, config);
    }

    @Override
    public String getFingerprint() {
        return super.getFingerprint();
    }

    @Override
    public String getProperty(String name) {
        return super.getProperty(name);
    }

    @Override
    public void addProperty(String propertyName, String propertyValue,
            long since, long until, String identityLongKey) {
        super.addProperty(propertyName, propertyValue, since, until,
                identityLongKey);
    }

    @Override
    public void addProperty(String propertyName, String propertyValue) {
        super.addProperty(propertyName, propertyValue);
    }

    @Override
    public void removeProperty(String propertyName) {
        super.removeProperty(propertyName);
    }

    @Override
    public void setTraceLevel(String logName, Level level) {
        super.setTraceLevel(logName, level);
    }

    @Override
    public void setTraceLevel(String logName, Level level, long since,
            long until) {
        super.setTraceLevel(logName, level, since, until);
    }

    @Override
    public void resetTraces() {
        super.resetTraces();
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public IPropertyProvider getPropertyManager() {
        return super.getPropertyManager();
    }
    
}
