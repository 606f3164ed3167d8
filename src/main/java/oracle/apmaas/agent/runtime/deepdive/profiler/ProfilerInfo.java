/*
 * Describes one profiling job: its start and end time window, the group, profiler and
 * application-server keys that tag each sent chunk, and a status field that profiler threads read
 * and update.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.util.Date;

import oracle.apmaas.agent.runtime.context.SingletonManager;

public class ProfilerInfo {
	final Date m_startTime;
	final Date m_endTime;
	/**
	 * End time stored as epoch milliseconds at construction.
	 */
	final long m_endTimeEpoch;

	public enum ProfilerStatus { IDLE, RUNNING, FINISHED,SCHEDULED }
	/**
	 * Volatile, so a status change made by one thread, such as FINISHED or IDLE, is seen by the
	 * flusher thread on its next check.
	 */
	volatile ProfilerStatus m_profilingStatus = ProfilerStatus.IDLE;
	final String m_asLongKey;
	final String m_groupLongKey;
	final String m_profilerLongKey;

	ProfilerInfo(Date startTime, Date endTime, String groupLongKey, String profilerLongKey) {
		//keeps the given Date objects, not copies of them
		m_startTime = startTime;
		m_endTime = endTime;
		m_endTimeEpoch = endTime.getTime();
		m_groupLongKey = groupLongKey;
		m_profilerLongKey = profilerLongKey;
		// Read once from the instance cache at construction, so later changes to the cache do not
		// affect this job.
		m_asLongKey = String.valueOf(SingletonManager.getInstanceCache().asIdKey);
	}
	
	public Date getStartTime(){
		return m_startTime;
	}

	public Date getEndTime(){
		return m_endTime;
	}

	public String getGroupLongKey(){
		return m_groupLongKey;
	}

	public String getProfilerLongKey(){
		return m_profilerLongKey;
	}

}
