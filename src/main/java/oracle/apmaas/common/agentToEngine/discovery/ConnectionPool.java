/*
 * Describes one connection pool and keys it under the application server it belongs to. The
 * identity comes from the server's identity key and the pool name; the version comes from the
 * server's version key, the data source and the capacity. computeKeys must run after the setters,
 * which do not update the keys.
 */
package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of a JDBC connection pool (data source) of the application server.
 * Identity: app server identity key and pool name.
 */
public class ConnectionPool extends DiscoveryBase
{
	@JsonProperty("name")
	private String m_name;
	@JsonProperty("dataSource")
	private String m_dataSource;
	@JsonProperty("capacity")
	private int m_capacity;
	@JsonProperty("appSvrIdKey")
	private ObjectId m_appSvrIdKey;
	@JsonProperty("appSvrVerKey")
	private ObjectId m_appSvrVerKey;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.ConnectionPool;
	}

	public void computeKeys()
	{
		// Capacity is appended as its decimal text, so a pool resized from 10 to 20 keeps its
		// identity and gets a new version key.
		computeKeys(new Object[] { m_appSvrIdKey, m_name }, m_appSvrVerKey, m_dataSource, m_capacity);
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setDataSource(String dataSource)
	{
		m_dataSource = dataSource;
	}

	public void setCapacity(int capacity)
	{
		m_capacity = capacity;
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
