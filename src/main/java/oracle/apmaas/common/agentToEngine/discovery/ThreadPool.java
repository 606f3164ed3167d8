/*
 * Describes the application server's request thread pool as a discovery observation. The setters
 * fill the fields, and computeKeys derives the keys from the pool name and the server keys, so
 * call it after the setters.
 */
package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of the request thread pool of the application server. Identity: app server identity key and pool name.
 */
public class ThreadPool extends DiscoveryBase
{
	@JsonProperty("name")
	private String m_name;
	@JsonProperty("appSvrIdKey")
	private ObjectId m_appSvrIdKey;
	@JsonProperty("appSvrVerKey")
	private ObjectId m_appSvrVerKey;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.ThreadPool;
	}

	public void computeKeys()
	{
		// The identity array holds the server identity key and the pool name, in that order. The
		// server version key is passed after it, and unset fields go in as null.
		computeKeys(new Object[] { m_appSvrIdKey, m_name }, m_appSvrVerKey);
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setAppSvrIdKey(ObjectId appSvrIdKey)
	{
		m_appSvrIdKey = appSvrIdKey;
	}

	public void setAppSvrVerKey(ObjectId appSvrVerKey)
	{
		m_appSvrVerKey = appSvrVerKey;
	}
}
