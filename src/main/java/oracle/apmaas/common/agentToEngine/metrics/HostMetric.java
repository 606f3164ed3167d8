/*
 * Carries two host memory figures for one collection. The setters store them as given, and they
 * are written under their JSON keys with the inherited version key; nothing here reads them back.
 */
package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Vital signs of the host: memory (bytes, -1 when unknown).
 */
public class HostMetric extends EntityMetric
{
	@JsonProperty("committedVirtualMemory")
	private long m_committedVirtualMemory;
	@JsonProperty("totalPhysicalMemory")
	private long m_totalPhysicalMemory;

	public void setCommittedVirtualMemory(long committedVirtualMemory)
	{
		m_committedVirtualMemory = committedVirtualMemory;
	}

	public void setTotalPhysicalMemory(long totalPhysicalMemory)
	{
		m_totalPhysicalMemory = totalPhysicalMemory;
	}
}
