/*
 * Holds one JVM's vital signs for one collection. The memory sizes and GC percent figures are set
 * once and written under @JsonProperty keys. The raw garbage collection counts and times and the
 * CPU time are the only fields with both getters and setters, and they carry no JSON key
 * annotation. The app server version key ties the JVM to an app server entity, next to the
 * entity's own inherited version key.
 */
package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * Vital signs of the JVM: heap and non-heap memory (bytes), and garbage collection counts and times (ms) and process
 * CPU time (ns) over the last collection period (-1 for the first one); gen1 is the young, gen2 the old generation.
 */
public class JVMMetric extends EntityMetric
{
	/**
	 * A second repository key beside the versionKey inherited from EntityMetric, written as its
	 * own JSON field. It is stored as given, null included.
	 */
	@JsonProperty("appServerVersionKey")
	private RepositoryId m_appServerVersionKey;
	@JsonProperty("heapMemoryInitialSize")
	private long m_heapMemoryInitialSize;
	@JsonProperty("heapMemoryCommittedSize")
	private long m_heapMemoryCommittedSize;
	@JsonProperty("heapMemoryUsedSize")
	private long m_heapMemoryUsedSize;
	@JsonProperty("heapMemoryMaxSize")
	private long m_heapMemoryMaxSize;
	@JsonProperty("nonHeapMemoryInitialSize")
	private long m_nonHeapMemoryInitialSize;
	@JsonProperty("nonHeapMemoryCommittedSize")
	private long m_nonHeapMemoryCommittedSize;
	@JsonProperty("nonHeapMemoryUsedSize")
	private long m_nonHeapMemoryUsedSize;
	@JsonProperty("nonHeapMemoryMaxSize")
	private long m_nonHeapMemoryMaxSize;
	/**
	 * The percent fields are long, so they hold whole numbers only. They are set from outside, and
	 * this class never derives them from the count and time fields.
	 */
	@JsonProperty("garbageCollectionPercentTime")
	private long m_garbageCollectionPercentTime;
	@JsonProperty("garbageCollectionGen1PercentTime")
	private long m_garbageCollectionGen1PercentTime;
	@JsonProperty("garbageCollectionGen2PercentTime")
	private long m_garbageCollectionGen2PercentTime;
	private long m_garbageCollectionCount;
	private long m_garbageCollectionTime;
	private long m_garbageCollectionGen1Count;
	private long m_garbageCollectionGen1Time;
	private long m_garbageCollectionGen2Count;
	private long m_garbageCollectionGen2Time;
	/**
	 * Process CPU time is in ns while the GC times are in ms, so comparing 2,000,000 ns of CPU
	 * with 2 ms of GC means converting one unit first; the factor is a million.
	 */
	private long m_cpuTime;

	public void setAppServerVersionKey(RepositoryId appServerVersionKey)
	{
		m_appServerVersionKey = appServerVersionKey;
	}

	public void setHeapMemoryInitialSize(long value)
	{
		m_heapMemoryInitialSize = value;
	}

	public void setHeapMemoryCommittedSize(long value)
	{
		m_heapMemoryCommittedSize = value;
	}

	public void setHeapMemoryUsedSize(long value)
	{
		m_heapMemoryUsedSize = value;
	}

	public void setHeapMemoryMaxSize(long value)
	{
		m_heapMemoryMaxSize = value;
	}

	public void setNonHeapMemoryInitialSize(long value)
	{
		m_nonHeapMemoryInitialSize = value;
	}

	public void setNonHeapMemoryCommittedSize(long value)
	{
		m_nonHeapMemoryCommittedSize = value;
	}

	public void setNonHeapMemoryUsedSize(long value)
	{
		m_nonHeapMemoryUsedSize = value;
	}

	public void setNonHeapMemoryMaxSize(long value)
	{
		m_nonHeapMemoryMaxSize = value;
	}

	public void setGarbageCollectionPercentTime(long value)
	{
		m_garbageCollectionPercentTime = value;
	}

	public void setGarbageCollectionGen1PercentTime(long value)
	{
		m_garbageCollectionGen1PercentTime = value;
	}

	public void setGarbageCollectionGen2PercentTime(long value)
	{
		m_garbageCollectionGen2PercentTime = value;
	}

	public long getGarbageCollectionCount()
	{
		return m_garbageCollectionCount;
	}

	public void setGarbageCollectionCount(long value)
	{
		m_garbageCollectionCount = value;
	}

	public long getGarbageCollectionTime()
	{
		return m_garbageCollectionTime;
	}

	public void setGarbageCollectionTime(long value)
	{
		m_garbageCollectionTime = value;
	}

	public long getGarbageCollectionGen1Count()
	{
		return m_garbageCollectionGen1Count;
	}

	public void setGarbageCollectionGen1Count(long value)
	{
		m_garbageCollectionGen1Count = value;
	}

	public long getGarbageCollectionGen1Time()
	{
		return m_garbageCollectionGen1Time;
	}

	public void setGarbageCollectionGen1Time(long value)
	{
		m_garbageCollectionGen1Time = value;
	}

	public long getGarbageCollectionGen2Count()
	{
		return m_garbageCollectionGen2Count;
	}

	public void setGarbageCollectionGen2Count(long value)
	{
		m_garbageCollectionGen2Count = value;
	}

	public long getGarbageCollectionGen2Time()
	{
		return m_garbageCollectionGen2Time;
	}

	public void setGarbageCollectionGen2Time(long value)
	{
		m_garbageCollectionGen2Time = value;
	}

	public long getCpuTime()
	{
		return m_cpuTime;
	}

	public void setCpuTime(long value)
	{
		m_cpuTime = value;
	}
}
