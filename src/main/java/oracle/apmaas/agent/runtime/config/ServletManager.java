/*
 * Acts on servlet-related configuration types only at validation time, by running setup on the
 * configuration object; the refresh and removal callbacks do nothing.
 */
package oracle.apmaas.agent.runtime.config;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IServletConfiguration;

/**
 * Validates and sets up servlet related configurations (servlet, browser agent, path format, AKKA).
 */
public class ServletManager implements IRefreshConfigurationCallback {

    @Override
    public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {
    }

    @Override
    public void removedConfiguration(ConfigurationTypeEnum type) {
    }

    @Override
    public boolean validateConfiguration(ConfigurationTypeEnum type, 
            IConfiguration configuration) {
        // Servlet, BrowserAgent, PathFormat and AKKA configurations are cast to
        // IServletConfiguration and set up. Any other type returns false without the object being
        // touched.
        if (type.equals(ConfigurationTypeEnum.Servlet) ||
              type.equals(ConfigurationTypeEnum.BrowserAgent) ||
               type.equals(ConfigurationTypeEnum.PathFormat) ||
            	type.equals(ConfigurationTypeEnum.AKKA) ) {
            ((IServletConfiguration) configuration).setup();
            return true;
        }
        return false;
    }
}
