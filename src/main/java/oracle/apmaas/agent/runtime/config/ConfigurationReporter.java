/*
 * Builds an agent property state (name, value array, current time, error), tags it with the
 * identity key of the matching property setting, and sends it when the agent is ready. Error-free
 * states are also recorded as active configuration, so reportActiveConfiguration can send them
 * again.
 */
package oracle.apmaas.agent.runtime.config;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IConfigurationManager;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.transport.AgentSender;
import oracle.apmaas.common.agentToEngine.configuration.agent.AgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IAgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IPropertySetting;
import oracle.apmaas.common.utility.StringUtil;

public class ConfigurationReporter {

	private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);
	
	public static boolean reportConfiguration(String name, String value, String error){
		// Whitespace-only values count as empty; otherwise the value is wrapped in a one-element
		// array.
		if(value ==null || value.trim().length() == 0){
			_logger.log(Level.WARNING, "Agent State Configuration - Configuration value can not be null or empty for " + name);
			return false;
		}
		return ConfigurationReporter.reportConfiguration(name, new String[]{value}, error);
	}
	public static boolean reportConfiguration(String name, String[] value, String error){
            // Simulated agents report nothing and get false before any logging.
            if (GlobalDefinitions.isSimulatedAgent())
                return false;
		if(_logger.isLoggable(Level.INFO)){
			_logger.log(Level.INFO, "Agent State Configuration - Reporting configuration : " + name + " , value : " + Arrays.toString(value) + ", error : " + error);
		}
		if(value == null || value.length ==0){
			_logger.log(Level.WARNING, "Agent State Configuration - Configuration value can not be null or empty for " + name);
			return false;
		}
		IAgentPropertyState configState = new AgentPropertyState( name );
		configState.setTime( System.currentTimeMillis() );
		configState.setValue( value );
		configState.setError(error);
		IConfigurationManager configMgr = SingletonManager.getConfigurationManager();
		if(configMgr != null){
			// The identity key is copied from the property setting of the same name, when one
			// exists.
			IPropertySetting prop = (IPropertySetting) ((ConfigurationManager) configMgr).getPropertyManager().getPropertySetting(name);
			if (prop != null)
				configState.setIdentityLongKey(prop.getIdentityLongKey());
			AgentSender agentSender = SingletonManager.getSender();
	        // Sent only when a sender exists and the agent is initialized; otherwise the state is
	        // not sent now but may still be recorded below.
	        if( agentSender != null && SingletonManager.isAgentInitialized())
	        	agentSender.add( configState );
	        if (StringUtil.isEmpty(configState.getError()))
	        	configMgr.addToActiveConfiguration(configState);
			// true whenever a configuration manager exists, whether or not the state was sent.
			return true;
		}
		return false;
	}
}
