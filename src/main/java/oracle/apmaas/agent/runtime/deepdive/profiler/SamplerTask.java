/*
 * Runs as a repeated sampling job for the deep-dive profiler. Each run dumps every thread's stack
 * through ThreadData, wraps each thread in a pooled ThreadDetail tagged with the request instance
 * it serves, and queues the batch with a timestamp on psr.m_snapshotsQueue. The estimated bytes
 * queued are tracked in psr.m_collectedSnapshotsMemoryFootprint: past a hard limit this pauses
 * sampling, and past m_snapshotsMemThreshold it signals psr.m_timeToFlush. The task measures its
 * own CPU cost and, every 100 counted runs, thins out later runs if that cost is too high. Once
 * pi.m_endTime passes, it records totals, marks the profile finished, signals a last flush and
 * cancels m_profiler.m_snapshotSamplerFuture.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.lang.management.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;
import oracle.apmaas.agent.runtime.deepdive.SystemData;
import oracle.apmaas.agent.runtime.deepdive.ThreadData;
import oracle.apmaas.agent.runtime.deepdive.ThreadInstanceSnapshotController;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveRequestInstanceContext;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.utility.trace.ErrMsgID;

class SamplerTask implements Runnable {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    DeepdiveProfiler m_profiler;
    private long m_memoryAllocatedBySampler = 0;
    private long m_cpuConsumedBySampler = 0;
    private long m_coreInfoCollectionTime = 0;
    /**
     * Id of the thread executing run, refreshed each collection and used to read that thread's own
     * CPU and allocation counters.
     */
    private long m_threadId = 0;
    ProfilerShared psr = null;
    ProfilerStats ps = null;
    ProfilerInfo pi = null;
    /**
     * Maps thread names to small integer ids passed to ThreadDetail; the map keeps insertion order
     * (third argument false), and once it holds more than 5000 names the earliest inserted one is
     * dropped, so a name seen again later gets a fresh id.
     */
    public Map<String, Integer> /* thread name */m_threadNameToIdMap = new LinkedHashMap<String, Integer>(500,
            0.75f, false) {
        protected boolean removeEldestEntry(final Map.Entry eldest) {
            return size() > 5000;
        }
    };
    /**
     * Next name id to hand out, starting at 1; it only grows, even after evictions from the map.
     */
    Integer m_threadNameIdGenerator = 1;
    /**
     * Weight stamped on every ThreadDetail; it equals m_skipNCollections after a slowdown, so one
     * kept sample stands for the runs skipped around it (skipping 3 of every 4 runs gives weight
     * 4).
     */
    int m_collectionWeightFactor = 1;

    public SamplerTask(ProfilerInfo pi, ProfilerShared psr, ProfilerStats ps, DeepdiveProfiler profiler) {
        this.psr = psr;
        this.ps = ps;
        this.pi = pi;
        m_profiler = profiler;
        // Field initializers run before this body, so these assignments win over the declarations
        // further down; the overhead sample counter starts at 1 rather than 0.
        m_overheadTillNow = 0;
        m_sampleCountForOverheadCheck = 1;
    }

    /**
     * Collects one run in every m_skipNCollections. With 0 or 1 nothing is skipped; with 4 the
     * counter passes 1, 2, 3 (skip), and at 4 it resets to 1 and collects.
     */
    private boolean skipCollection() {
        if (m_currentSkipCollectionCount++ < m_skipNCollections)
            return true;
        m_currentSkipCollectionCount = 1;
        return false;
    }

    /**
     * Number of counted runs between overhead checks in adjustSamplerOverhead.
     */
    private static final int SAMPLE_COUNT_FOR_OVERHEAD_CHECK = 100;
    /**
     * Sampler CPU nanoseconds since the last check, and the System.nanoTime of that check; their
     * ratio gives the overhead percentage.
     */
    long m_overheadTillNow = 0;
    long m_lastOverheadCheckTime = 0;
    int m_sampleCountForOverheadCheck = 0;
    int m_skipNCollections = 0;
    int m_currentSkipCollectionCount = 1;

    private void adjustSamplerOverhead() {
        // The counter is bumped in run before the memory-limit and end-time checks, so runs
        // dropped for memory also count toward the 100.
        if (m_sampleCountForOverheadCheck >= SAMPLE_COUNT_FOR_OVERHEAD_CHECK) {
            /*
             * check overhead
             */
            long currTime = System.nanoTime();
            // CPU nanoseconds of the sampler thread over wall-clock nanoseconds elapsed, as a
            // percentage; m_lastOverheadCheckTime is first set on the first collection in run.
            double overheadPercentage = m_overheadTillNow * 100.0 / (currTime - m_lastOverheadCheckTime);
            m_lastOverheadCheckTime = currTime;
            if (overheadPercentage > DeepdiveConstants.PROFILER_MAX_ALLOWED_OVERHEAD) {
                int multiplier = 0;
                // Finds the smallest power of two for which overhead is below limit times that
                // power; the branch requires overhead above the limit, so multiplier ends at least
                // 1. Example: overhead three times the limit passes at 1 and 2, fails at 4, so
                // multiplier is 2 and increaseBy is 4.
                while (overheadPercentage >= DeepdiveConstants.PROFILER_MAX_ALLOWED_OVERHEAD * Math.pow(2, multiplier)) {
                    multiplier++;
                }

                // A zero skip count would stay zero when multiplied, so it is first raised to 1.
                if (m_skipNCollections == 0)
                    m_skipNCollections = 1;

                int increaseBy = Double.valueOf(Math.pow(2, multiplier)).intValue();
                // Skip counts compound across checks: 4 followed by another factor of 2 gives 8,
                // so one run in eight is collected.
                m_skipNCollections = m_skipNCollections * increaseBy;

                m_collectionWeightFactor = m_skipNCollections;
                // Restarting the counter makes the new skip cycle begin from its first position.
                m_currentSkipCollectionCount = 1;
                _logger.log(
                        Level.WARNING,
                        "Deepdive Sampler- Deepdive profiler sampler CPU overhead crossed threshold mark : 25%. Due to this, sampling interval readjusted to "
                                + (DeepdiveConstants.PROFILER_DEFAULT_SAMPLING_INTERVAL * m_skipNCollections));
            }
            // The window resets whether or not the limit was crossed, so each check covers only
            // the latest 100 runs.
            m_sampleCountForOverheadCheck = 1;
            m_overheadTillNow = 0;
        }
    }

    @Override
    public void run() {
        try {
            if (_logger.isLoggable(Level.FINEST))
                _logger.log(Level.FINEST, "Deepdive Sampler- Collecting profiler data");

            // Skipped runs return before any counting, so they add nothing to overhead or
            // collection counts.
            if (skipCollection()) {
                return;
            }

            m_sampleCountForOverheadCheck++;

            // Footprint in bytes converted to MB; above the cap the run is dropped entirely until
            // the footprint falls again.
            if ((psr.m_collectedSnapshotsMemoryFootprint.longValue() / (1024.0f * 1024.0f)) > DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MAX_MEMORY_MB) {
                _logger.log(
                        Level.WARNING,
                        "Deepdive Sampler- skipping collection as max allowed snapshot memory limit : 200 reached.  Please note, profiler won't stop collection forever so once the collected data sent to OMC it will start collecting again");
                return;
            }

            // Still inside the profiling window, as the end time has not yet passed.
            if (pi.m_endTime.getTime() - System.currentTimeMillis() >= 0) {
                // First real collection: initialize stats, report the normal status and start the
                // overhead clock used by adjustSamplerOverhead.
                if (ps.m_collectionCount == 0d) {
                    ps.initialize();
                    m_profiler.notifyNormalStatus(DeepdiveStatusCode.APMS0002.intValue());
                    m_lastOverheadCheckTime = System.nanoTime();
                }
                ps.m_collectionCount++;

                m_threadId = Thread.currentThread().getId();
                pi.m_profilingStatus = ProfilerInfo.ProfilerStatus.RUNNING;

                // Summed each collection; a non-positive reading is left out of the sum.
                Double memoryUsedPercent = SystemData.getUsedMemoryPercent();
                if (memoryUsedPercent > 0) // only if memoryUsedPercent is greater than 0, then only set it
                    ps.m_systemMemoryUsedPercent = ps.m_systemMemoryUsedPercent + memoryUsedPercent;

                // This thread's allocation and CPU counters are read before and after the work,
                // the difference being the sampler's own cost; it includes the flush check below.
                long m1 = ThreadData.getThreadMemoryAllocation(m_threadId);
                long c1 = ThreadData.getThreadCpuConsumption(m_threadId);
                int size = collectThreadData();
                psr.m_collectedSnapshotsMemoryFootprint.addAndGet(size);

                /*
                 * check if the flusher needs to be started
                 */
                psr.m_lock.lock();
                try {
                    // The signal is sent while holding psr.m_lock, as a Condition requires, once
                    // the footprint in MB reaches m_snapshotsMemThreshold.
                    if (psr.m_collectedSnapshotsMemoryFootprint.get() / (1024.0f * 1024.0f) >= m_profiler.m_snapshotsMemThreshold) {
                        psr.m_timeToFlush.signal();
                    }
                } finally {
                    psr.m_lock.unlock();
                }

                long m2 = ThreadData.getThreadMemoryAllocation(m_threadId);
                long c2 = ThreadData.getThreadCpuConsumption(m_threadId);
                m_memoryAllocatedBySampler += (m2 - m1);
                long cpuOverhead = c2 - c1;
                m_cpuConsumedBySampler += cpuOverhead;
                // Only CPU cost feeds the overhead check; memory totals are reported when the
                // window ends.
                m_overheadTillNow += cpuOverhead;
            } else {
                // finish the profiling
                ps.m_overallMemAllocationDone.addAndGet(m_memoryAllocatedBySampler);
                // These per-task totals are folded into the shared overall counters only here,
                // once the window has ended.
                ps.m_overallCpuConsumed.addAndGet(m_cpuConsumedBySampler);
                pi.m_profilingStatus = ProfilerInfo.ProfilerStatus.FINISHED;

                // A final signal is sent even when the footprint is below the flush threshold.
                try {
                    psr.m_lock.lock();
                    psr.m_timeToFlush.signal();
                } finally {
                    psr.m_lock.unlock();
                }

                // The guard keeps the averages from dividing by zero when no collection happened.
                if (ps.m_collectionCount > 0) {
                    _logger.log(Level.INFO,
                            "Deepdive Sampler- Total Memory Allocated (MB) : " + (m_memoryAllocatedBySampler / (1024.0f * 1024.0f)));
                    // CPU nanoseconds divided by 1,000,000 with integer division, giving whole
                    // milliseconds.
                    _logger.log(Level.INFO, "Deepdive Sampler- Total CPU consumed (milliseconds) : " + (m_cpuConsumedBySampler / 1000000));
                    _logger.log(Level.INFO, "Deepdive Sampler- Collections interval : " + m_profiler.m_collectionInterval);
                    _logger.log(Level.INFO, "Deepdive Sampler- Number of collections : " + ps.m_collectionCount);
                    _logger.log(Level.INFO, "Deepdive Sampler- Average Collection Time(ms) : " + (m_cpuConsumedBySampler / (1000000d * ps.m_collectionCount)));
                    _logger.log(Level.INFO, "Deepdive Sampler- Average Thread Stack Collection Time(ms) : "
                            + (m_coreInfoCollectionTime / (1000000d * ps.m_collectionCount)));
                    _logger.log(Level.INFO, "Deepdive Sampler- Average Thread count per collection : " + (ps.m_threadCount / ps.m_collectionCount));
                } else {
                    _logger.log(Level.INFO, "Deepdive Sampler- No data collected");
                }

                // Passing true allows the future's task to be interrupted if it is running.
                m_profiler.m_snapshotSamplerFuture.cancel(true);
            }
            if (_logger.isLoggable(Level.FINEST))
                _logger.log(Level.FINEST, "Deepdive Sampler- Collected sampling data. Collection count : " + ps.m_collectionCount);

            // Reached from both branches, including the finishing one.
            adjustSamplerOverhead();

        } catch (Exception e) {
            // safe guard, if there is error in collecting data lets log the error and continue collecting data
            _logger.log(Level.WARNING, "Deepdive Sampler- Failed to collect sampling data.", e);
            // stop the profiling only once the end time has passed
            if (pi.m_endTime.getTime() - System.currentTimeMillis() < 0) {
                // An ordinary exception stops profiling only once the window has passed; inside
                // it, the next run simply tries again.
                m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
                m_profiler.m_snapshotSamplerFuture.cancel(true);
            }
        } catch (ThreadDeath t) {
            // ThreadDeath is rethrown after stopping sampling so the stop still propagates.
            _logger.log(Level.SEVERE, "Deepdive Sampler- Critical error encountered, stopping profiler.", t);
            m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
            m_profiler.m_snapshotSamplerFuture.cancel(true);
            throw t;
        } catch (Throwable t) {
            // stop the profiler since the JVM is in an unstable state
            if (t instanceof OutOfMemoryError) {
                // Out of memory gets its own error id; every other Error uses the generic one, and
                // both stop sampling.
                _logger.log(Level.SEVERE, "Deepdive Sampler- Out of memory error encountered. ", t);
                m_profiler.notifyError(ErrMsgID.APM5005.getErrorNumber());
            } else {
                _logger.log(Level.SEVERE, "Deepdive Sampler- Critical error encountered, stopping profiler.", t);
                m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
            }

            m_profiler.m_snapshotSamplerFuture.cancel(true);

        }
    }

    /**
     * Takes one snapshot of all threads and queues it, returning the estimated bytes of the
     * ThreadDetail objects built. It returns 0 when the dump is null or empty; an exception is
     * logged, not thrown, and only what was counted before it is returned.
     */
    private int collectThreadData() {
        int collectedDataSize = 0;
        try {
            long c1 = ThreadData.getThreadCpuConsumption(m_threadId);
            // collect generic stats
            Long snapshotTimeStamp = Long.valueOf(System.currentTimeMillis());
            ThreadInfo stackSnapshots[] = ThreadData.dumpAllThreads(false, false);
            // Only the cost of dumpAllThreads goes into m_coreInfoCollectionTime, reported at the
            // end as average stack collection time.
            m_coreInfoCollectionTime += (ThreadData.getThreadCpuConsumption(m_threadId) - c1);

            if (stackSnapshots != null && stackSnapshots.length > 0) {
                long thrIds[] = null;
                // Thread ids are gathered only when per-thread CPU or memory is wanted; a null
                // entry gets -1 so the arrays stay aligned by index with stackSnapshots.
                if (m_profiler.m_enableCpuCollection || m_profiler.m_enableMemoryCollection) {
                    thrIds = new long[stackSnapshots.length];
                    for (int i = 0; i < stackSnapshots.length; i++) {
                        thrIds[i] = stackSnapshots[i] != null ? stackSnapshots[i].getThreadId() : -1;
                    }
                }

                long cpuTime[] = null;
                if (m_profiler.m_enableCpuCollection) {
                    cpuTime = ThreadData.getThreadCpuTime(thrIds);
                }

                long memAlloc[] = null;
                if (m_profiler.m_enableMemoryCollection) {
                    memAlloc = ThreadData.getThreadMemoryAllocation(thrIds);
                }

                List<ThreadDetail> snapshotThreadInfoList = new ArrayList<ThreadDetail>(stackSnapshots.length);

                // Maps each thread id to the request instance running on it, rebuilt on every
                // collection from the shared active instance queue.
                Map<Long, DeepdiveRequestInstanceContext> threadIdToReqInstanceCtxMap = new HashMap<Long, DeepdiveRequestInstanceContext>();

                Iterator<WeakReference<AgentInstanceSample>> itr = psr.m_activeInstanceQueue.iterator();
                while (itr.hasNext()) {
                    WeakReference<AgentInstanceSample> instanceHolder = itr.next();
                    AgentInstanceSample instanceSample = instanceHolder.get();
                    if (instanceSample != null) {
                        DeepdiveRequestInstanceContext instanceContext = instanceSample.getDeepdiveRequestInstanceContext();
                        if (instanceContext != null) {
                            // Instances whose context is completed or has no thread map are pruned
                            // from the shared queue; those with no context at all are left in
                            // place.
                            Map<Long, ThreadInstanceSnapshotController> threadMap = instanceSample.m_threadSnapshotControllerMap;
                            if (threadMap != null && !instanceContext.completed) {
                                for (Long threadId : threadMap.keySet()) {
                                    threadIdToReqInstanceCtxMap.put(threadId, instanceContext);
                                }
                            } else {
                                if (_logger.isLoggable(Level.FINER))
                                    _logger.log(Level.FINER,
                                            "Deepdive Profiler :- Removed instance reference (snapshot data got compressed) : "
                                                    + instanceSample.getInstanceId());
                                itr.remove();

                            }
                        }
                    } else {
                        if (_logger.isLoggable(Level.FINER))
                            _logger.log(Level.FINER, "Deepdive Profiler :- Removed instance reference (instance ref null)");
                        // The instance was garbage-collected, so its weak reference is dropped.
                        itr.remove();
                    }
                }

                for (int index = 0; index < stackSnapshots.length; index++) {
                    ThreadInfo info;
                    if ((info = stackSnapshots[index]) != null) {
                        // try to reuse the object from free list
                        ThreadDetail freeThreadInfoObj = psr.m_freeThreadDetObjList.poll();
                        if (freeThreadInfoObj == null) {
                            freeThreadInfoObj = new ThreadDetail();
                        }
                        if (info.getThreadState() != null) {
                            // Name ids are assigned on first sight: the first new name gets 1, the
                            // next 2, and so on.
                            Integer nameId = m_threadNameToIdMap.get(info.getThreadName());
                            if (nameId == null) {
                                nameId = m_threadNameIdGenerator++;
                                m_threadNameToIdMap.put(info.getThreadName(), nameId);
                            }
                            DeepdiveRequestInstanceContext reqInstance = threadIdToReqInstanceCtxMap.get(info.getThreadId());
                            // The CPU and memory arrays are read at the same index as the
                            // ThreadInfo; request details are passed only for an instance not
                            // completed, checked again since it may have completed after the map
                            // was built.
                            freeThreadInfoObj.initialize(info.getThreadName(), nameId, info.getThreadId(), cpuTime != null ? cpuTime[index] : null,
                                    memAlloc != null ? memAlloc[index] : null, info.getBlockedTime(), info.getThreadState(), info.getStackTrace(),
                                    m_collectionWeightFactor, (reqInstance == null || reqInstance.completed) ? null : reqInstance.reqName,
                                    (reqInstance == null || reqInstance.completed) ? null : reqInstance.instanceId);
                        }
                        collectedDataSize += freeThreadInfoObj.size;
                        snapshotThreadInfoList.add(freeThreadInfoObj);
                    }
                }

                // Counts every dump entry, null ones included, for the average thread count logged
                // at the end.
                ps.m_threadCount += stackSnapshots.length;
                // Each queued entry is a two-element array: the timestamp taken before the dump,
                // then the list of ThreadDetail.
                psr.m_snapshotsQueue.add(new Object[] { snapshotTimeStamp, snapshotThreadInfoList });

                if (_logger.isLoggable(Level.FINEST)) {
                    long sampleCollectionTimeInNano = ThreadData.getThreadCpuConsumption(m_threadId) - c1;
                    _logger.log(Level.FINEST, "Deepdive Sampler- Thread stack snapshot collection time(nanoseconds) = " + sampleCollectionTimeInNano);
                }
            }
        } catch (Exception exp) {
            _logger.log(
                    Level.WARNING,
                    "Deepdive Sampler- Failed to collect thread snapshot data. Due to this, there might be some snapshots data missing.",
                    exp);
        }
        return collectedDataSize;
    }

}
