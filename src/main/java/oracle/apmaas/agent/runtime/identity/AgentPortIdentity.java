/*
 * Builds an agent identity from the host, the container's port and the container's name rather
 * than from a stored key. loadProperties copies the status, registration and ME id strings from
 * saved properties, then calls create() to rebuild the display name and identity name.
 * getProperties writes back only the values that are non-null. check does nothing, and isUpdated
 * always reports false.
 */
package oracle.apmaas.agent.runtime.identity;

import java.util.Properties;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.weblogic.WeblogicContainerInformation;

public class AgentPortIdentity extends AgentIdentityBase {

	@Override
	public IdentitySeedEnum getSeed() {
		return IdentitySeedEnum.port;
	}

	@Override
	public void create() {
		this.agentName = buildAgentName(instance, container);
		this.agentIdentityName = buildAgentIdentityName(instance, container);
		identityKey = null;
	}
	
	@Override
	public void check() {
	}

	@Override
	public void loadProperties(Properties props) {
		if (props != null) {
			agentStatus = props.getProperty("oracle.apmaas.agent.identity.status");
			registration = props.getProperty("oracle.apmaas.agent.identity.registration");
			meId = props.getProperty("oracle.apmaas.agent.identity.meid");
		}
		// create runs even when props is null, so both names are always rebuilt from the current
		// instance and container.
		create();
	}

	@Override
	public Properties getProperties() {
		Properties props = new Properties();
		if (agentStatus != null) {
			props.setProperty("oracle.apmaas.agent.identity.status", agentStatus);
		}
		if(meId != null){
			props.setProperty("oracle.apmaas.agent.identity.meid", meId);
		}
		if (registration != null) {
			props.setProperty("oracle.apmaas.agent.identity.registration", registration);
		}
		return props;
	}

	@Override
	public boolean isUpdated() {
		return false;
	}

	private static String buildAgentName(SingletonManager.PerInstanceCache instance, ContainerInformation container) {
		String agentFriendlyName  = instance.hostname;
		// The SSL port wins when both ports are set. For example, open port 8080 and SSL port 8443
		// give "host:8443 - APM Java AS Agent". If neither port is positive, no port is appended.
		if (container.getOpenPort()>0 && container.getSslPort()<=0) {
			agentFriendlyName = agentFriendlyName + ":" + container.getOpenPort();
		} else if (container.getSslPort()>0) {
			agentFriendlyName = agentFriendlyName + ":" + container.getSslPort();
		}
		agentFriendlyName = agentFriendlyName + " - APM Java AS Agent";
		return agentFriendlyName;
	}

	private static String buildAgentIdentityName(SingletonManager.PerInstanceCache instance, ContainerInformation container) {
		String identityName = instance.tenant + "@" + instance.hostname;

		if (container.getName()!=null) {
			// For WebLogic the local server name replaces the container name, but only when
			// getName() is non-null.
			identityName = identityName + "/" + ((container instanceof WeblogicContainerInformation) ? ((WeblogicContainerInformation)container).getLocalServerName() : container.getName());
		}
		String emaasPartition = GlobalDefinitions.getProperty("oracle.apmaas.agent.agentPartitionSuffix");
		// For example, tenant t1, host h, name s and suffix p give "t1@h/s--p". An empty or
		// missing suffix adds nothing.
		identityName = identityName + (StringUtil.isEmpty(emaasPartition) ? "" : "--"+emaasPartition);

		return identityName;
	}
}
