/*
 * Describes the JVM the agent runs in as a discovery observation. The setters fill the fields, and
 * Jackson writes each field under the name in its JsonProperty annotation. computeKeys then hands
 * the fields to the inherited key computation, so call it after every setter whose value should
 * count in the keys.
 */
package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of the JVM the agent runs in. Identity: host identity key, vendor and name.
 */
public class JVM extends DiscoveryBase
{
	/**
	 * Vendor and name are part of the identity array in computeKeys. The four spec fields and
	 * version are passed only after the version key.
	 */
	@JsonProperty("vendor")
	private String m_vendor;
	@JsonProperty("specName")
	private String m_specName;
	@JsonProperty("specVendor")
	private String m_specVendor;
	@JsonProperty("specVersion")
	private String m_specVersion;
	@JsonProperty("name")
	private String m_name;
	@JsonProperty("version")
	private String m_version;
	@JsonProperty("hostIdKey")
	private ObjectId m_hostIdKey;
	@JsonProperty("hostVersionKey")
	private ObjectId m_hostVersionKey;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.JVM;
	}

	public void computeKeys()
	{
		// Host identity key, vendor and name go in the identity array; everything after the host
		// version key is passed as extra values. The fields are read at the moment of the call, so
		// any still unset are passed as null.
		computeKeys(new Object[] { m_hostIdKey, m_vendor, m_name }, m_hostVersionKey, m_specName, m_specVendor, m_specVersion, m_version);
	}

	public String getVendor()
	{
		return m_vendor;
	}

	public void setVendor(String vendor)
	{
		m_vendor = vendor;
	}

	public String getSpecName()
	{
		return m_specName;
	}

	public void setSpecName(String specName)
	{
		m_specName = specName;
	}

	public String getSpecVendor()
	{
		return m_specVendor;
	}

	public void setSpecVendor(String specVendor)
	{
		m_specVendor = specVendor;
	}

	public String getSpecVersion()
	{
		return m_specVersion;
	}

	public void setSpecVersion(String specVersion)
	{
		m_specVersion = specVersion;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setVersion(String version)
	{
		m_version = version;
	}

	public void setHostIdKey(ObjectId hostIdKey)
	{
		m_hostIdKey = hostIdKey;
	}

	public void setHostVersionKey(ObjectId hostVersionKey)
	{
		m_hostVersionKey = hostVersionKey;
	}
}
