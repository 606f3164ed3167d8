/*
 * Carries three request thread pool counts for one collection. Plain setters store them, and they
 * are written under fixed JSON keys together with the version key from EntityMetric.
 */
package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Vital signs of the request thread pool.
 */
public class ThreadPoolMetric extends EntityMetric
{
	@JsonProperty("queueLength")
	private int m_queueLength;
	@JsonProperty("stuckThreadCount")
	private int m_stuckThreadCount;
	@JsonProperty("threadCount")
	private int m_threadCount;

	public void setQueueLength(int queueLength)
	{
		m_queueLength = queueLength;
	}

	public void setStuckThreadCount(int stuckThreadCount)
	{
		m_stuckThreadCount = stuckThreadCount;
	}

	public void setThreadCount(int threadCount)
	{
		m_threadCount = threadCount;
	}
}
