/*
 * Carries the JDBC pool counts and delay for one collection. The setters only store values, which
 * are written under fixed JSON keys together with the version key inherited from EntityMetric.
 */
package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Vital signs of a JDBC connection pool.
 */
public class ConnectionPoolMetric extends EntityMetric
{
	@JsonProperty("activeConnection")
	private int m_activeConnection;
	@JsonProperty("leakedConnection")
	private int m_leakedConnection;
	@JsonProperty("availableConnection")
	private int m_availableConnection;
	@JsonProperty("connectionDelay")
	private int m_connectionDelay;

	public void setActiveConnection(int activeConnection)
	{
		m_activeConnection = activeConnection;
	}

	public void setLeakedConnection(int leakedConnection)
	{
		m_leakedConnection = leakedConnection;
	}

	public void setAvailableConnection(int availableConnection)
	{
		m_availableConnection = availableConnection;
	}

	public void setConnectionDelay(int connectionDelay)
	{
		m_connectionDelay = connectionDelay;
	}
}
