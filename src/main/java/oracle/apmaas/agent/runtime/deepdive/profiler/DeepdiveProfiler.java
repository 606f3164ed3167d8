/*
 * Runs deepdive profiling jobs, refusing a new one while a previous one is scheduled or running.
 * scheduleProfiler creates two single-thread daemon executors and schedules a sampler task and a
 * flusher task on them with the same start delay and interval. Both tasks receive the same
 * ProfilerInfo, ProfilerShared and ProfilerStats objects, and addToActiveInstanceQueue feeds
 * sampled instances into that shared state until the job's end time. cleanup cancels the tasks,
 * shuts the executors down and drops all job state. Status changes are reported by building a
 * status-only DeepdiveDiagnosticData and handing it to the shared sender.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;
import oracle.apmaas.agent.runtime.deepdive.SystemData;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveDisableProfilerDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveProfilerCollectionIntervalDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveProfilerEnableCpuCollectionDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveProfilerEnableMemoryAllocationDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveProfilerScheduleInfoDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.profiler.property.DeepdiveProfilerSnapshotsMemoryThresholdDynamicProperty;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.utility.trace.ErrMsgID;

public class DeepdiveProfiler {
	
	 private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
	 
	 /**
	  * Replaced for each job; cleanup cancels the future and shuts down and nulls the service.
	  */
	 private ScheduledExecutorService m_snapshotSamplerService = null;
	 Future<?> m_snapshotSamplerFuture = null;
	 SamplerTask m_collector = null; 
	 
	 private ScheduledExecutorService m_snapshotFlusherService = null;
	 Future<?> m_snapshotFlusherFuture = null;
	 FlusherTask m_flusher = null; 
	 
	 //configurable
	 boolean m_enableCpuCollection = false;
	 
	 //configurable
	 boolean m_enableMemoryCollection = false;
	 
	 //configurable
	 int m_collectionInterval = DeepdiveConstants.PROFILER_DEFAULT_SAMPLING_INTERVAL;
	 
	 //configurable
	 long m_snapshotsMemThreshold = DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MB;
	 
	/**
	 * State of the current job, shared with the sampler and flusher tasks; cleanup nulls all
	 * three, so readers outside the lock copy the reference to a local first.
	 */
	ProfilerInfo pi = null;
	ProfilerStats ps = null;
	ProfilerShared psr = null;

	public DeepdiveProfilerScheduleInfoDynamicProperty m_scheduleProfilerDynamicProperty = null;
	public DeepdiveDisableProfilerDynamicProperty m_disableProfilerDynamicProperty = null;
	public DeepdiveProfilerEnableCpuCollectionDynamicProperty m_enableCpuCollectionDynamicProperty = null;
	public DeepdiveProfilerEnableMemoryAllocationDynamicProperty m_enableMemCollectionDynamicProperty = null;
	public DeepdiveProfilerCollectionIntervalDynamicProperty m_collectionIntervalDynamicProperty = null;
	public DeepdiveProfilerSnapshotsMemoryThresholdDynamicProperty m_collectedSnapshotsMemoryThreshold = null;
	 
	 /**
	  * Field initializers have already run before this body, so the CPU property receives the
	  * initial false value of m_enableCpuCollection.
	  */
	 public DeepdiveProfiler() {
		 
		m_scheduleProfilerDynamicProperty = new DeepdiveProfilerScheduleInfoDynamicProperty("oracle.apmaas.agent.deepdive.profilerInput");
		m_disableProfilerDynamicProperty = new DeepdiveDisableProfilerDynamicProperty();
		m_enableCpuCollectionDynamicProperty = new DeepdiveProfilerEnableCpuCollectionDynamicProperty("oracle.apmaas.agent.deepdive.enableProfilerThreadCpuDataCollection", m_enableCpuCollection);
		m_enableMemCollectionDynamicProperty = new DeepdiveProfilerEnableMemoryAllocationDynamicProperty("oracle.apmaas.agent.deepdive.enableProfilerThreadMemoryDataCollection");
		m_collectionIntervalDynamicProperty = new DeepdiveProfilerCollectionIntervalDynamicProperty("oracle.apmaas.agent.deepdive.profilerInterval");
		m_collectedSnapshotsMemoryThreshold = new DeepdiveProfilerSnapshotsMemoryThresholdDynamicProperty("oracle.apmaas.agent.deepdive.profilerSnapshotsMemoryThreshold");
	 }
	 
	 /**
	  * Creates fresh sampler and flusher executors, each with one daemon thread so a pending job
	  * never keeps the JVM from exiting. On failure it reports APM5002 through notifyError, which
	  * reads pi, so it must only be called after pi is set.
	  */
	 boolean initializeExecutorService() {
		//Create the deepdive sampler service
		try {
    		m_snapshotSamplerService = Executors.newSingleThreadScheduledExecutor(
    				new ThreadFactory() {
    		    @Override
    		    public Thread newThread(Runnable runnable) {
    		        Thread thread = new Thread(runnable, "Oracle APMaaS Deepdive Profiler Sampler");
    		        thread.setDaemon(true);
    		        return thread;
    		    	}
    			});
	    }catch (Exception e){
	    	_logger.log(Level.WARNING, "Deepdive Profiler- Failed to start profiler sampler service. Due to this, " +
	    					"current Deepdive Profiler job will not be executed", e);
	    	notifyError(ErrMsgID.APM5002.getErrorNumber());
	    	return false;
	    } 
		
		//Create the deepdive flusher service
		try {
    		m_snapshotFlusherService = Executors.newSingleThreadScheduledExecutor(
    				new ThreadFactory() {
    		    @Override
    		    public Thread newThread(Runnable runnable) {
    		        Thread thread = new Thread(runnable, "Oracle APMaaS Deepdive Profiler Flusher");
    		        thread.setDaemon(true);
    		        return thread;
    		    	}
    			});
	    } catch (Exception e){
	    	_logger.log(Level.WARNING, "Deepdive Profiler- Failed to start profiler flusher service. Due to this, " +
		    					"current Deepdive Profiler job will not be executed", e);
	    	notifyError(ErrMsgID.APM5002.getErrorNumber());
	    	return false;
	    }
		
		return true;
	 }

	 /**
	  * Each step checks for null, so repeated calls do no harm; the lock is reentrant, so
	  * scheduleProfiler can call this while already holding it.
	  */
	 public void cleanup() {
		 //cleanup the existing scheduled job
		 synchronized(this) {
			try {
				// cancel(true) interrupts a task that is mid-run; shutdown lets the executor
				// thread end, and nulling the services forces initializeExecutorService to build
				// new ones for the next job.
				if(m_snapshotSamplerFuture != null)
					 m_snapshotSamplerFuture.cancel(true);
				
				if(m_snapshotFlusherFuture != null)
					m_snapshotFlusherFuture.cancel(true);
				
				 if (m_snapshotSamplerService !=null) {
		    			m_snapshotSamplerService.shutdown();
		    			m_snapshotSamplerService = null;
		    	}
				 
				 if (m_snapshotFlusherService !=null) {
		    			m_snapshotFlusherService.shutdown();
		    			m_snapshotFlusherService = null;
		    	}
			}finally {
				psr = null;
				ps = null;
				pi = null;
				m_collector = null;
				m_flusher = null;
			}    			
		 }

		if(_logger.isLoggable(Level.FINE))
			 _logger.log(Level.FINE, "Deepdive Profiler- Profiler stopped");
	 }	 
	
	 /**
	 * Schedules the profiler job. To schedule, profiler must be in IDLE state.
	 * This method creates and starts 2 separate services - Sampler and Flusher,
	 * both running every m_collectionInterval milliseconds (125 by default).
	 *  */
	public boolean scheduleProfiler(Date startTime, Date endTime, String groupLongKey, String profilerLongKey){
		// The whole check-and-schedule sequence runs under the lock, so two callers cannot both
		// pass the busy check.
		synchronized(this) {
			//Begin- Check if existing profiler job is running. If it is, do not schedule a new job
			if(pi != null && pi.m_profilingStatus != ProfilerInfo.ProfilerStatus.IDLE) {
				_logger.log(Level.WARNING, "Deepdive Profiler- profiler is already scheduled/running for interval " + 
											pi.m_startTime + " - " + pi.m_endTime + " . "
												+ "Please note that only one profiler job can be scheduled/run at a time");
				// The rejection is reported with the new request's times and keys passed
				// explicitly, since pi still describes the existing job; SCHEDULED gives APM5000,
				// and RUNNING or any other non-IDLE status gives APM5001.
				if(pi.m_profilingStatus == ProfilerInfo.ProfilerStatus.SCHEDULED)
					notifyStatus("Err_" + ErrMsgID.APM5000.getErrorNumber(), 
							startTime.getTime(), endTime.getTime(), groupLongKey, profilerLongKey, null,0);
				else
					notifyStatus("Err_" + ErrMsgID.APM5001.getErrorNumber(), 
							startTime.getTime(), endTime.getTime(), groupLongKey, profilerLongKey, null,0);
				return false;
			 }
			 
			//Cleanup the old job
			cleanup();
			
			// pi is assigned before the disabled check and executor creation because notifyError
			// builds its status record from pi's times and keys.
			pi = new ProfilerInfo(startTime, endTime, groupLongKey, profilerLongKey);
			
			if (m_disableProfilerDynamicProperty.value) {
				_logger.log(Level.SEVERE, "Deepdive Profiler- Profiler can not be scheduled as this feature has " +
						"been disabled. It can be enabled  by setting " +
						"oracle.apmaas.agent.deepdive.disableProfiler to 'false' in Properties.json " +
								 "file under apmagent/config folder"); 
				notifyError(ErrMsgID.APM5004.getErrorNumber());
				return false;
			}
			
			try {
				if(!initializeExecutorService())
					return false;
				
				// Created fresh for each job; the sampler and flusher built next receive these
				// same instances.
				psr = new ProfilerShared();
				ps = new ProfilerStats();
		    	
			    //Configure Sampler and Flusher tasks
			    pi.m_profilingStatus = ProfilerInfo.ProfilerStatus.SCHEDULED;
				if(_logger.isLoggable(Level.FINE))
					 _logger.log(Level.FINE, "Deepdive Profiler- Scheduling job for interval : " 
														+ pi.m_startTime + " - " + pi.m_endTime);
				
				// The flusher is scheduled only if the sampler was, and the OK status APMS0001 is
				// sent only when both succeed.
				Boolean status = scheduleSamplerTask();
				
				if(status) {
					 status = scheduleFlusherTask();
				}
				
				if(status) {
					notifyNormalStatus(DeepdiveStatusCode.APMS0001.intValue());
				}
				
				return status;
		    }catch (Exception e){
		    	notifyError(ErrMsgID.APM5002.getErrorNumber());
		    	// Resets the job to IDLE and tears down whatever was created, so a later
		    	// scheduleProfiler call is not refused as busy.
		    	pi.m_profilingStatus = ProfilerInfo.ProfilerStatus.IDLE;
		    	cleanup();
		    	_logger.log(Level.WARNING, "Deepdive Profiler- Failed to schedule profiler.", e);
				return false;
		    }    
		}
	}
	
	/**
	 * Uses fixed-delay scheduling, so each run starts m_collectionInterval ms after the previous
	 * run finishes, and a slow sample postpones later runs rather than overlapping them. Returns
	 * false without logging when the service is null; on an exception it reports APM5002 and runs
	 * cleanup, which also nulls pi.
	 */
	private boolean scheduleSamplerTask() {
		try {
			if(m_snapshotSamplerService != null) {
				//collection can start at current time or in future - based on the given startTime
				long currTime = System.currentTimeMillis();
				// A start time in the past gives a negative delay, clamped to 0 so sampling begins
				// at once; a start 2,000 ms ahead of now gives a delay of 2000.
				long delay = pi.m_startTime.getTime() - currTime;
				if(delay < 0)
						delay = 0;
				
				//Create the SamplerTask
				m_collector = new SamplerTask(pi, psr, ps, this);
				
				//Start the SAMPLERTASK after delay
			    m_snapshotSamplerFuture = m_snapshotSamplerService.scheduleWithFixedDelay(
			    			m_collector, delay, m_collectionInterval, TimeUnit.MILLISECONDS);
				
			    if(_logger.isLoggable(Level.FINER))
					 _logger.log(Level.FINER, "Deepdive Profiler- Sampler Service is scheduled to start at : " + pi.m_startTime);
				
			    return true;
			}
		}catch (Exception e){
	    	notifyError(ErrMsgID.APM5002.getErrorNumber());
			cleanup();
	    	_logger.log(Level.WARNING, "Deepdive Profiler- Failed to start Sampler service. Due to this, " +
	    					"current Deepdive Profiling job will not be executed", e);
	    }
		
		return false;
	}
	
	/**
	 * Uses the same delay and interval as scheduleSamplerTask, so both tasks start together;
	 * unlike the sampler path, a null service is logged as a warning.
	 */
	private boolean scheduleFlusherTask() {
		try {
			if(m_snapshotFlusherService != null) {
				long currTime = System.currentTimeMillis();
				long delay = pi.m_startTime.getTime() - currTime;
				if(delay < 0)
						delay = 0;
				
				//Create the FlusherTask
				m_flusher = new FlusherTask(pi, psr, ps, this);
				
				//Start the FLUSHERTASK after delay
				m_snapshotFlusherFuture = m_snapshotFlusherService.scheduleWithFixedDelay(
	        			m_flusher, delay, m_collectionInterval, TimeUnit.MILLISECONDS);
				
				if(_logger.isLoggable(Level.FINER))
					 _logger.log(Level.FINER, "Deepdive Profiler- Flusher Service is scheduled to start at : " + pi.m_startTime);
				
				return true;
			} else {
				_logger.log(Level.WARNING, "Deepdive Profiler-  flusher service is NULL");
			}	
		} catch (Exception e){
        	notifyError(ErrMsgID.APM5002.getErrorNumber());
    		cleanup();
        	_logger.log(Level.WARNING, "Deepdive Profiler- Failed to start Flusher Service. Due to this, " +
        			"current Deepdive Profiling job will not be executed", e);
		}
		
		return false;
	}
	
	/**
	 * The property is updated first, so the next scheduleProfiler call sees the new value.
	 * Enabling returns at once and leaves any job alone; disabling reports APM5004 if a job exists
	 * and then cancels it through cleanup.
	 */
	public Boolean disableProfiler(Boolean disableProfiler) {
    	m_disableProfilerDynamicProperty.value = disableProfiler;
    	if (!disableProfiler) {
    		return true;
    	}
    	
    	//if there is a job in progress or scheduled, cancel it with error message
    	synchronized(this) {
			if(pi != null) {
				notifyError(ErrMsgID.APM5004.getErrorNumber());
			}  
    	}
    	
    	cleanup();
    	
    	return true;
    }
    
    public Boolean getDisableProfiler() {
    	return m_disableProfilerDynamicProperty.value;
    }
    
    public void enableCpuCollection(boolean enableCollection) {
    	m_enableCpuCollection = enableCollection;
    }
    
    public boolean getEnableCpuCollection() {
    	return m_enableCpuCollection;
    }
    
    public void enableMemoryAlloc(boolean enableCollection) {
    	m_enableMemoryCollection = enableCollection;
    }
    
    public boolean getEnableMemoryCollection() {
    	return m_enableMemoryCollection;
    }
    
    public void setCollectionInterval(int collectionInterval) {
    	m_collectionInterval = collectionInterval;
    }
    
    public int getCollectionInterval() {
    	return m_collectionInterval;
    }
	
    public void setSnapshotsMemoryThreshold(long snapshotsMemoryThreshold) {
    	m_snapshotsMemThreshold = snapshotsMemoryThreshold;
    }
    
    public long getSnapshotsMemThreshold() {
    	return m_snapshotsMemThreshold;
    }
    
    public boolean addToActiveInstanceQueue(WeakReference<AgentInstanceSample> instanceSample) {
    	// pi and psr are copied to locals so a concurrent cleanup that nulls the fields cannot
    	// change them partway through this method.
    	ProfilerShared psrCopy = psr;
    	ProfilerInfo piCopy = pi;
    	
    	if(psrCopy != null && piCopy != null) {
    		// Milliseconds left in the job: while positive, the instance and its deepdive context
    		// are queued and true is returned.
    		long leftDuration = (piCopy.m_endTimeEpoch - System.currentTimeMillis());
	    	if(leftDuration > 0) {//if still profiling
	    		psrCopy.m_activeInstanceQueue.add(instanceSample);
	    		psrCopy.m_allInstanceDeepdiveCtxQueue.add(instanceSample.get().getDeepdiveRequestInstanceContext());
	    		// When the active queue grows past its cap, up to 500 entries are polled from its
	    		// head to keep its size bounded.
	    		if(psrCopy.m_activeInstanceQueue.size() > ProfilerShared.MAX_ALLOWED_ACTIVE_INSTANCE_SIZE) {
	    			for(int i=0; i< 500;i++)
	    				psrCopy.m_activeInstanceQueue.poll();
	    		}
	    		
	    		if(_logger.isLoggable(Level.FINER))
	    			 _logger.log(Level.FINER, "Deepdive Profiler - Added instance reference");
	    		
	    		return true;
	    	}
	    	else if(leftDuration < 0 && Math.abs(leftDuration) > DeepdiveConstants.ONE_MINUTE) {//job ended more than a minute ago
	    		cleanup();
	    	}	
    	}

    	return false;
    }

    /**
     * With no job, or after cleanup, the status reads as IDLE.
     */
    public ProfilerInfo.ProfilerStatus getProfilingStatus() {
    	ProfilerInfo piCopy = pi;
    	
    	if(piCopy != null)
    		return piCopy.m_profilingStatus;
    	
    	return ProfilerInfo.ProfilerStatus.IDLE;
    }
    
    /**
     * True only in RUNNING; a SCHEDULED job that has not started yet counts as not running.
     */
    public boolean isProfilerRunning() {
    	ProfilerInfo piCopy = pi;
    	boolean isProfilerRunning = false;
    	
    	if(piCopy != null)
    		isProfilerRunning = (piCopy.m_profilingStatus == ProfilerInfo.ProfilerStatus.RUNNING);
    	
    	return isProfilerRunning;
    }
    
    /**
     * Status strings join a prefix and the number, for example errorNum 17 gives "Err_17";
     * notifyError and both notifyNormalStatus methods end in the seven-argument notifyStatus,
     * using the current pi.
     */
    public void notifyError(final int errorNum) {
    	notifyStatus("Err_" + errorNum);
    }
    
    public void notifyNormalStatus(final int statusNum) {
    	notifyStatus("OK_" + statusNum);
    }
    
    public void notifyNormalStatus(final int statusNum, int totalChunks) {
    	notifyStatus("OK_" + statusNum, totalChunks);
    }
    
	private void notifyStatus(final String status) {
		_logger.log(Level.INFO, "Deepdive Profiler- Notifying current profiler status : " + status);
		notifyStatus(status, 0);
	}
	
	/**
	 * Requires pi to be set, since the job's times and keys are read from it.
	 */
	private void notifyStatus(final String status, int totalChunks) {
		notifyStatus(status, pi.m_startTime.getTime(), pi.m_endTime.getTime(), pi.m_groupLongKey, 
				pi.m_profilerLongKey, pi.m_asLongKey, totalChunks);
	}
	
	/**
	 * Builds a status-only record: m_statusUpdate is true, no payload is set, and m_chunkId
	 * carries the total chunk count, which is 0 for plain status changes.
	 */
	private void notifyStatus(final String status, long startTime, long endTime, String groupKey, String profilerKey, String asKey, int totalChunks) {
    	DeepdiveDiagnosticData data = new DeepdiveDiagnosticData(IDeepdiveDiagnosticData.DIAG_TYPE.PROFILER);
		
    	data.m_startTime = startTime;
		data.m_endTime = endTime;
		data.m_groupLongKey = groupKey;
		data.m_profilerLongKey = profilerKey;
		data.m_statusUpdate = true;
		data.m_status = status;
		data.m_asIdKey = asKey;
		data.m_chunkId = totalChunks;
		data.m_numberOfCpus = SystemData.getNumberOfCpus();
		
		SingletonManager.getSender().add(data);
    }
	
	/**
	 * Returns the live reference, which is null before a job is scheduled and after cleanup.
	 */
	public ProfilerShared getProfilerShared() {
		return psr;
	}
	
	public ProfilerInfo getProfilerInfo() {
		return pi;
	}
}
