/*
 * Describes the host the agent runs on. computeKeys, called after the setters, keys it by host
 * name and OS container id, so two containers on one host are distinct entities, and the OS and
 * hardware fields form its version. The reporting agent's keys are serialized with the host but
 * take part in neither key.
 */
package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of the host the agent runs on, with the keys of the agent reporting it.
 * Identity: host name and OS container id.
 */
public class Host extends DiscoveryBase
{
	@JsonProperty("hostName")
	private String m_hostName;
	@JsonProperty("osName")
	private String m_osName;
	@JsonProperty("osVersion")
	private String m_osVersion;
	@JsonProperty("architecture")
	private String m_architecture;
	/**
	 * Kept as text, like the other attributes, and appended as given to the version string.
	 */
	@JsonProperty("processorCount")
	private String m_processorCount;
	@JsonProperty("osContainerType")
	private String m_osContainerType;
	@JsonProperty("osContainerId")
	private String m_osContainerId;
	@JsonProperty("agentIdKey")
	private ObjectId m_agentIdKey;
	@JsonProperty("agentVerKey")
	private ObjectId m_agentVerKey;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.Host;
	}

	public void computeKeys()
	{
		// When no container id was set, it is appended as the text null, giving an identity string
		// such as "Host|h1|null".
		computeKeys(new Object[] { m_hostName, m_osContainerId }, m_osName, m_osVersion, m_architecture, m_processorCount, m_osContainerType);
	}

	public String getHostName()
	{
		return m_hostName;
	}

	public void setHostName(String hostName)
	{
		m_hostName = hostName;
	}

	public void setOSName(String osName)
	{
		m_osName = osName;
	}

	public void setOSVersion(String osVersion)
	{
		m_osVersion = osVersion;
	}

	public void setArchitecture(String architecture)
	{
		m_architecture = architecture;
	}

	public void setProcessorCount(String processorCount)
	{
		m_processorCount = processorCount;
	}

	public void setOSContainerType(String osContainerType)
	{
		m_osContainerType = osContainerType;
	}

	public void setOSContainerId(String osContainerId)
	{
		m_osContainerId = osContainerId;
	}

	public void setAgentIdKey(ObjectId agentIdKey)
	{
		m_agentIdKey = agentIdKey;
	}

	public void setAgentVerKey(ObjectId agentVerKey)
	{
		m_agentVerKey = agentVerKey;
	}
}
