package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * Base of the vital sign metrics of a discovered entity (host, JVM, app server, pools), keyed by the
 * entity's version key.
 */
public abstract class EntityMetric
{
	/**
	 * Written as versionKey for every subclass; null until setVersionKey is called.
	 */
	@JsonProperty("versionKey")
	private RepositoryId m_versionKey;

	public void setVersionKey(RepositoryId versionKey)
	{
		m_versionKey = versionKey;
	}
}
