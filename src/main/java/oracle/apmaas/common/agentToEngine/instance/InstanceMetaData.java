/*
 * Holds the summary of one request instance as a JSON-mapped bean whose @JsonProperty keys drop
 * the m_ prefix, so the JSON names stay fixed if fields are renamed. Most values are replaced by
 * plain setters, but the three tier times are accumulated through add methods, so time can be
 * summed piece by piece before the object is serialized. The ecid, start time, fault flags, link
 * count and deepdive figures have setters only, so no method of this class reads them back.
 */
package oracle.apmaas.common.agentToEngine.instance;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.deepdive.utility.CustomThreadState;

/**
 * Summary data of a request instance: ids, sampling reason, tier times, faults, and the deepdive figures
 * (CPU, memory, blocked time, GC overhead, snapshots, thread state distribution).
 */
public class InstanceMetaData implements IInstanceMetaData
{
	@JsonProperty("id")
	private String m_id;
	@JsonProperty("globalInstanceId")
	private String m_globalInstanceId;
	@JsonProperty("requestTypeId")
	private RepositoryId m_requestTypeId;
	@JsonProperty("sampleReason")
	private SamplingReasonEnum m_sampleReason;
	@JsonProperty("ecid")
	private String m_ecid;
	@JsonProperty("startTime")
	private long m_startTime;
	@JsonProperty("endTime")
	private long m_endTime;
	/**
	 * Starts at 0 and changes only through addAppServerTime. There is no setter or reset, so
	 * reusing an instance keeps adding to the old total.
	 */
	@JsonProperty("appserverTime")
	private long m_appserverTime;
	@JsonProperty("databaseTime")
	private long m_databaseTime;
	@JsonProperty("externalTime")
	private long m_externalTime;
	@JsonProperty("faultCount")
	private int m_faultCount;
	/**
	 * Set on its own, apart from m_faultCount; the class derives neither value from the other.
	 */
	@JsonProperty("endedInFault")
	private boolean m_endedInFault;
	@JsonProperty("endFaultDetailsAvailable")
	private boolean m_endFaultDetailsAvailable;
	@JsonProperty("linkCount")
	private int m_linkCount;
	@JsonProperty("isAbridged")
	private boolean m_isAbridged;
	@JsonProperty("instanceCpu")
	private long m_instanceCpu;
	@JsonProperty("instanceMemory")
	private double m_instanceMemory;
	@JsonProperty("instanceBlockedTime")
	private long m_instanceBlockedTime;
	@JsonProperty("gcOverhead")
	private long m_gcOverhead;
	@JsonProperty("totalSnapshots")
	private int m_totalSnapshots;
	@JsonProperty("instanceThreadStateDistribution")
	private Map<CustomThreadState.STATE, Integer> m_threadStateDistribution;

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getGlobalInstanceId()
	{
		return m_globalInstanceId;
	}

	public void setGlobalInstanceId(String globalInstanceId)
	{
		m_globalInstanceId = globalInstanceId;
	}

	public RepositoryId getRequestTypeId()
	{
		return m_requestTypeId;
	}

	public void setRequestTypeId(RepositoryId requestTypeId)
	{
		m_requestTypeId = requestTypeId;
	}

	public SamplingReasonEnum getSampleReason()
	{
		return m_sampleReason;
	}

	public void setSampleReason(SamplingReasonEnum sampleReason)
	{
		m_sampleReason = sampleReason;
	}

	public void setEcid(String ecid)
	{
		m_ecid = ecid;
	}

	public void setStartTime(long startTime)
	{
		m_startTime = startTime;
	}

	public long getEndTime()
	{
		return m_endTime;
	}

	public void setEndTime(long endTime)
	{
		m_endTime = endTime;
	}

	@Override
	public long getAppserverTime()
	{
		return m_appserverTime;
	}

	/**
	 * Adds instead of replacing: addAppServerTime(40) then addAppServerTime(15) leaves 55. A
	 * negative argument lowers the total, and an overflowing sum wraps as Java long addition does.
	 */
	public void addAppServerTime(long time)
	{
		m_appserverTime += time;
	}

	@Override
	public long getDatabaseTime()
	{
		return m_databaseTime;
	}

	/**
	 * Accumulates like addAppServerTime, into a separate total. This class does not tie the three
	 * tier totals to each other or to the start and end times.
	 */
	public void addDatabaseTime(long time)
	{
		m_databaseTime += time;
	}

	@Override
	public long getExternalTime()
	{
		return m_externalTime;
	}

	public void addExternalTime(long time)
	{
		m_externalTime += time;
	}

	public int getFaultCount()
	{
		return m_faultCount;
	}

	public void setFaultCount(int faultCount)
	{
		m_faultCount = faultCount;
	}

	public void setEndedInFault(boolean endedInFault)
	{
		m_endedInFault = endedInFault;
	}

	public void setEndFaultDetailsAvailable(boolean available)
	{
		m_endFaultDetailsAvailable = available;
	}

	public void setLinkCount(int linkCount)
	{
		m_linkCount = linkCount;
	}

	public void setIsAbridged(boolean isAbridged)
	{
		m_isAbridged = isAbridged;
	}

	public void setInstanceCpu(long cpu)
	{
		m_instanceCpu = cpu;
	}

	public void setInstanceMemory(double memory)
	{
		m_instanceMemory = memory;
	}

	public void setInstanceBlockedTime(long blockedTime)
	{
		m_instanceBlockedTime = blockedTime;
	}

	public void setGcOverhead(long gcOverhead)
	{
		m_gcOverhead = gcOverhead;
	}

	public void setTotalSnapshots(int totalSnapshots)
	{
		m_totalSnapshots = totalSnapshots;
	}

	/**
	 * @param distribution number of snapshots per (enhanced) thread state
	 */
	public void setInstanceThreadStateDistribution(Map<CustomThreadState.STATE, Integer> distribution)
	{
		// Keeps the caller's map itself, not a copy, so later changes to that map show in this
		// object and its JSON. A null argument is stored as given.
		m_threadStateDistribution = distribution;
	}
}
