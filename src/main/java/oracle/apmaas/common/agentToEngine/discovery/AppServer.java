/*
 * Carries the discovered attributes of one application server and derives its identity and version
 * keys from them through DiscoveryBase.computeKeys. The setters only store values. computeKeys
 * must be called after the last setter, because the keys are not recomputed when a field changes
 * and stay null until the first call. The identity ties the server to its JVM through m_jvmIdKey,
 * so the same server name on another JVM gets a different identity.
 */
package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of the application server the agent monitors.
 * Identity: JVM identity key, server name, server type, ports and path.
 */
public class AppServer extends DiscoveryBase
{
	@JsonProperty("name")
	private String m_name;
	@JsonProperty("appSvrType")
	private String m_appSvrType;
	@JsonProperty("listenAddress")
	private String m_listenAddress;
	@JsonProperty("mac")
	private String m_mac;
	@JsonProperty("portsList")
	private String m_portsList;
	@JsonProperty("port")
	private String m_port;
	@JsonProperty("sslPort")
	private String m_sslPort;
	@JsonProperty("adminServerHost")
	private String m_adminServerHost;
	@JsonProperty("adminServerPort")
	private String m_adminServerPort;
	@JsonProperty("associationHintsUses")
	private String m_associationHintsUses;
	@JsonProperty("classifications")
	private String m_classifications;
	@JsonProperty("tags")
	private String m_tags;
	@JsonProperty("version")
	private String m_version;
	@JsonProperty("path")
	private String m_path;
	/**
	 * Identity key of the JVM the server runs in; it is the first value of this server's identity
	 * string.
	 */
	@JsonProperty("jvmIdKey")
	private ObjectId m_jvmIdKey;
	@JsonProperty("jvmVersionKey")
	private ObjectId m_jvmVersionKey;
	@JsonProperty("isInsideOSContainer")
	private boolean m_isInsideOSContainer;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.AppServer;
	}

	/**
	 * Builds "AppServer" followed by jvmIdKey, name, type, port, sslPort and path, each after a
	 * '|'. For example, a server without an SSL port gives
	 * "AppServer|<jvm>|srv1|typeA|7001|null|/u01", since a null field is appended as the text
	 * null. The version string is the identity key's text followed by the remaining fields, so
	 * changing version or tags changes only the version key, while changing the port gives a new
	 * identity.
	 */
	public void computeKeys()
	{
		computeKeys(new Object[] { m_jvmIdKey, m_name, m_appSvrType, m_port, m_sslPort, m_path }, m_jvmVersionKey, m_listenAddress, m_mac,
				m_portsList, m_adminServerHost, m_adminServerPort, m_associationHintsUses, m_classifications, m_tags, m_version,
				m_isInsideOSContainer);
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setAppSvrType(String appSvrType)
	{
		m_appSvrType = appSvrType;
	}

	public void setListenAddress(String listenAddress)
	{
		m_listenAddress = listenAddress;
	}

	public void setMAC(String mac)
	{
		m_mac = mac;
	}

	public void setPortsList(String portsList)
	{
		m_portsList = portsList;
	}

	public String getPort()
	{
		return m_port;
	}

	public void setPort(String port)
	{
		m_port = port;
	}

	public String getSslPort()
	{
		return m_sslPort;
	}

	public void setSslPort(String sslPort)
	{
		m_sslPort = sslPort;
	}

	public void setAdminServerHost(String adminServerHost)
	{
		m_adminServerHost = adminServerHost;
	}

	public void setAdminServerPort(String adminServerPort)
	{
		m_adminServerPort = adminServerPort;
	}

	public void setAssociationHintsUses(String associationHintsUses)
	{
		m_associationHintsUses = associationHintsUses;
	}

	public void setClassifications(String classifications)
	{
		m_classifications = classifications;
	}

	public void setTags(String tags)
	{
		m_tags = tags;
	}

	public void setVersion(String version)
	{
		m_version = version;
	}

	public void setPath(String path)
	{
		m_path = path;
	}

	public void setJVMIdKey(ObjectId jvmIdKey)
	{
		m_jvmIdKey = jvmIdKey;
	}

	public void setJVMVersionKey(ObjectId jvmVersionKey)
	{
		m_jvmVersionKey = jvmVersionKey;
	}

	public void setIsInsideOSContainer(boolean isInsideOSContainer)
	{
		m_isInsideOSContainer = isInsideOSContainer;
	}
}
