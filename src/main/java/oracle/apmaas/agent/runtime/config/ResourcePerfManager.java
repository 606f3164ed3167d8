package oracle.apmaas.agent.runtime.config;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.resmon.ResourceMgr;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IResourceConfiguration;

/**
 * This class manages all configuration changes to resource monitoring configuration. The following configurations
 * are being handled by this manager: <br/>
 * -resource configuration<br/>
 * This class assumes that it receives configuration that contains at least one element. This class is not responsible
 * for merging configuration. The behaviour of this class is as follows:<br/>
 * -- configuration is received and the configuration elements are being sent to the resource manager<br/>
 */

public class ResourcePerfManager implements IRefreshConfigurationCallback {

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback#refreshedConfiguration(oracle.apmaas
     * .common.agentToEngine .configuration.agent.ConfigurationTypeEnum, long)
     */
    @Override
    public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback#removedConfiguration(oracle.apmaas
     * .common.agentToEngine .configuration.agent.ConfigurationTypeEnum)
     */
    @Override
    public void removedConfiguration(ConfigurationTypeEnum type) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback#validateConfiguration(oracle.
     * apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum,
     * oracle.apmaas.common.agentToEngine .configuration.agent.IConfiguration)
     */
    @Override
    public boolean validateConfiguration(ConfigurationTypeEnum type, IConfiguration configuration) {
        // The configuration is applied here, during validation. The refresh and remove callbacks
        // do nothing.
        if (configuration instanceof IResourceConfiguration) {
            ResourceMgr mgr = SingletonManager.getResourceMgr();
            // Returns false if the resource manager is not available. In that case the
            // configuration is not applied.
            if (mgr != null) {
                mgr.applyConfiguration((IResourceConfiguration) configuration);
                // Returns true only when the configuration has been handed to the resource
                // manager.
                return true;
            }
        }

        // other configuration is ignored
        return false;
    }
}
