package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of the agent itself. Identity: the agent identity name (the identity key is {@link #createId(String)} of it).
 */
public class AgentInfo extends DiscoveryBase
{
	/**
	 * Jackson writes these fields under these names, so no getters are needed for serialization.
	 */
	@JsonProperty("agentName")
	private String m_agentName;
	@JsonProperty("agentIdentityName")
	private String m_agentIdentityName;
	@JsonProperty("identityString")
	private String m_identityString;
	@JsonProperty("agentVersion")
	private String m_agentVersion;

	/**
	 * @return the natural id of an agent known by the given (server) name
	 */
	public static ObjectId createId(String serverName)
	{
		// same as the identity key computed by computeKeys() for that name
		return ObjectId.getObjectId(ObservationTypeEnum.AgentInfo.name() + "|" + serverName);
	}

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.AgentInfo;
	}

	public void computeKeys()
	{
		// Only the identity name identifies the agent; agent name, identity string and version
		// change only the version key. The setters do not recompute keys, so call this after them.
		computeKeys(new Object[] { m_agentIdentityName }, m_agentName, m_identityString, m_agentVersion);
	}

	public void setAgentName(String agentName)
	{
		m_agentName = agentName;
	}

	public void setAgentIdentityName(String agentIdentityName)
	{
		m_agentIdentityName = agentIdentityName;
	}

	public void setIdentityString(String identityString)
	{
		m_identityString = identityString;
	}

	public void setAgentVersion(String agentVersion)
	{
		m_agentVersion = agentVersion;
	}

	public String getAgentVersion()
	{
		return m_agentVersion;
	}
}
