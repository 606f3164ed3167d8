package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;

/**
 * Runs one daemon thread that periodically snapshots the stacks of threads with active instances
 * and updates the shared collection stats. The interval is read once per start, so a changed
 * interval applies only after the task reschedules itself.
 */
public class DeepdiveDataCollector
{
	private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
	private ScheduledExecutorService m_executorService;

	/**
	 * Start the Deepdive collection scheduled executor service
	 */
	public void startDeepdiveDataCollection()
	{
		// Nothing is scheduled while disabled; the enable property calls this again when
		// collection is turned on.
		if (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveDisabled())
		{
			return;
		}

		// The executor is created lazily and set to null on suspend, so a start after a suspend
		// builds a fresh executor instead of submitting to a shut-down one, which would reject the
		// task.
		if(m_executorService == null)
		{
			/** 
			 * Schedule the single thread executor service
			 */
			m_executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable runnable)
				{
					// Name of the Deepdive Daemon thread will be 'Oracle APMaaS Deepdive Collector'
					Thread thread = new Thread(runnable, "Oracle APMaaS Deepdive Collector");
					// Daemon, so the collector never keeps the JVM from exiting; priority 7 (5 +
					// 2) favours the sampler over normal threads where the OS honours priorities.
					thread.setDaemon(true);
					thread.setPriority(Thread.NORM_PRIORITY + 2);
					return thread;
				}
			});
		}
		
		/**
		 * Current collection interval 
		 */
		long currentCollectionInterval = SingletonManager.getDeepdiveCollectionStats().m_currentSampleCollectionInterval;
		
		/**
		 * Schedule the CollectionTask thread with fixed delay
		 */
		m_executorService.scheduleWithFixedDelay(
				new CollectionTask(),
				0,
				currentCollectionInterval,
				TimeUnit.MILLISECONDS);

		if (_logger.isLoggable(Level.INFO))
		{
			_logger.log(Level.INFO, "Deepdive snapshot data collection started with interval(milliseconds) : " + SingletonManager.getDeepdiveCollectionStats().m_currentSampleCollectionInterval);
		}
	}

	/**
	 * Shutdown the executor service running the snapshot collection task
	 */
	public void suspendAllScheduledDataCollectionTasks()
	{
		try
		{
			/**
			 * JAVA DOC : Initiates an orderly shutdown in which previously submitted tasks are executed, but no new tasks will be accepted.
			 */
			m_executorService.shutdown();
			// Clearing the field lets the next start create a new executor; shutdown lets a
			// running pass finish but stops further periodic runs.
			m_executorService = null;
		}
		catch (Exception e)
		{
			_logger.log(Level.WARNING, " Failed to shutdown Deepdive collector", e);
		}
	}

	/**
	 * Cleanup the cached data
	 */
	public void cleanup()
	{
		suspendAllScheduledDataCollectionTasks();
		// Called when collection is disabled; the task is stopped before the queue is cleared.
		SingletonManager.getDeepdiveActiveThreadHandler().m_activeInstanceQueue.clear();
	}

	/**
	 * This task would be executed at fixed delay to collect thread stack data
	 *
	 */
	private class CollectionTask implements Runnable
	{
		/**
		 * Id of the executor thread running this task, taken on the first pass with work. Each
		 * start makes a new task, so a new thread after rescheduling records its own id.
		 */
		long myId = -1;

		public void run()
		{
			// deepdive disabled, return
			if (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveDisabled())
			{
				return;
			}
			try
			{
				collectThreadData();
			}
			catch (Exception e)
			{
				_logger.log(Level.WARNING, " Failed to collect Deepdive snapshot data. Some of the reported instances might lack stack snapshots information.", e);

			}
		}

		/**
		 * Collect thread stack snapshot samples
		 */
		private void collectThreadData()
		{
			try
			{
				// Recorded even when there are no active threads to sample.
				SingletonManager.getDeepdiveCollectionStats().m_lastRunTime = System.currentTimeMillis();

				Map<Long, WeakReference<AgentInstanceSample>> threadInstanceMap = SingletonManager.getDeepdiveActiveThreadHandler().getActiveInstancesMap();

				// Keys must be non-null Long thread ids. An empty map gives an empty array, and
				// the pass only updates the run time.
				long[] threadIds = toPrimitiveLong(threadInstanceMap.keySet().toArray());
				if (threadIds != null && threadIds.length > 0)
				{
					if (myId == -1)
					{
						myId = Thread.currentThread().getId();
					}
					// Update of the parameter for stats collection  
					long gcCount = SystemData.getGcCount();
					long gcTime = SystemData.getGcTime();
					// The collector's own blocked time is read before and after the stack dump.
					// The difference is added to the total, e.g. 120 before and 135 after adds 15.
					long blockedTime = ThreadData.getThreadBlockedTime(myId);
					// Taken before the dump, so all snapshots of one pass share this timestamp.
					long snapshotTimeStamp = System.currentTimeMillis();

					/*
					 * Time taken for the sample collection
					 */
					long sampleCollectionTimeInNano = 0;
					/**
					 *Current nano time 
					 */
					long currTime = System.nanoTime();

					Map<Long, ThreadInfo> stackSnapshots = ThreadData.getThreadInfo(threadIds);
					sampleCollectionTimeInNano = System.nanoTime() - currTime;

					if (stackSnapshots.size() > 0)
					{
						//Update of stats
						DeepdiveCollectionStats dcs = SingletonManager.getDeepdiveCollectionStats();
						dcs.m_totalBlockedTime += ThreadData.getThreadBlockedTime(myId) - blockedTime;

						// update max collection time
						if (dcs.m_maxCollectionTime < sampleCollectionTimeInNano)
						{
							dcs.m_maxCollectionTime = sampleCollectionTimeInNano;
						}

						// update min collection time
						if (dcs.m_minCollectionTime == 0 || sampleCollectionTimeInNano < dcs.m_minCollectionTime)
						{
							// Zero means no minimum yet, so the first sample always sets it.
							dcs.m_minCollectionTime = sampleCollectionTimeInNano;
						}

						// update time for last N samples
						dcs.m_pastNSamplesCollectionTimeInNanoSec += sampleCollectionTimeInNano;
						dcs.m_pastNSamplesCollectionTimeInNanoSecForLogging += sampleCollectionTimeInNano;
						dcs.m_totalSamplesCollected += 1;

						// update past N samples data , will be used for stats logging
						dcs.m_sampleCount += 1;
						dcs.m_totalThreadCount+=ThreadData.getThreadCount();
						dcs.m_avgThreadCollection += threadIds.length;
						
						//Find whether GC has happened
						long gcsDuringCollection = SystemData.getGcCount() - gcCount;
						// The count difference covers the time from before the dump until now. Any
						// GC marks the sample as affected, e.g. 10 before and 11 now gives 1.
						if (gcsDuringCollection > 0)
						{
							dcs.m_pastNGcAffectedSamplesCollectionTimeInNanoSec += sampleCollectionTimeInNano;
							dcs.m_samplesAffectedByGc += 1;
							if (_logger.isLoggable(Level.FINEST))
							{
								long gcOverheadDuringCollection = SystemData.getGcTime() - gcTime;
								if (gcOverheadDuringCollection > 0)
								{
									_logger.log(Level.FINEST, " GCs took place in between collection collect, gc count " + gcsDuringCollection + " , time(milliseconds) : " + (gcOverheadDuringCollection));
								}
							}
						}

						// add collected thread stack snapshot sample to corresponding instances
						SingletonManager.getDeepdiveActiveThreadHandler().addCollectedSnapshotsToInstances(snapshotTimeStamp, stackSnapshots, threadInstanceMap);
					}
					// validate sampling rate and update the sample collection interval
					if (SingletonManager.getDeepdiveCollectionStats().isRescheduleDeepdiveCollectionTask())
					{
						if (_logger.isLoggable(Level.INFO))
						{
							_logger.log(Level.INFO, "Rescheduled Deepdive snapshot collection task with collection interval(milliseconds) : " + SingletonManager.getDeepdiveCollectionStats().m_currentSampleCollectionInterval);
						}
						// This runs on the executor's own thread. Shutdown lets this pass finish
						// and cancels the periodic schedule, then start builds a new executor and
						// task with the updated interval. If collection was disabled meanwhile,
						// start returns without scheduling.
						suspendAllScheduledDataCollectionTasks();
						startDeepdiveDataCollection();
					}
				}
			}
			catch (Exception exp)
			{
				_logger.log(Level.WARNING, "Failed to collect Deepdive thread stack snapshot data. Some of the reported instances might lack stack snapshots information.", exp);
			}
		}
	}

	public ScheduledExecutorService getExecuterServive()
	{
		return m_executorService;
	}

	/**
	 * @param objLong List of objects to be converted to long array  
	 * @return Long array
	 */
	private static long[] toPrimitiveLong(Object[] objLong)
	{
		// Every element must be a Long; a null element fails on unboxing.
		long[] primLong = new long[objLong.length];
		for (int index = 0; index < objLong.length; index++)
		{
			primLong[index] = (Long) objLong[index];
		}

		return primLong;
	}
}
