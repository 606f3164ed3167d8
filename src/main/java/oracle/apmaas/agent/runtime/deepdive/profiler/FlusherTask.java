/*
 * Drains the profiler's queued thread snapshots into a line-oriented "KEY:value" text, then
 * compresses it and hands it to the agent sender in chunks. Each chunk is sent once its estimated
 * size passes the profiler's memory threshold. Between chunks, run() waits on the shared lock's
 * m_timeToFlush condition until it is signalled or the profiling window's end time is reached.
 * Consumed ThreadDetail objects go back to the shared free list, and the shared footprint counter
 * is reduced by their size. When the profiler is FINISHED and the queue is empty, it reports
 * completion, logs a resource report, cancels its own future and resets the profiler to IDLE.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.SystemData;
import oracle.apmaas.agent.runtime.deepdive.ThreadData;
import oracle.apmaas.agent.runtime.deepdive.profiler.ProfilerInfo.ProfilerStatus;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.ContentType;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveRequestInstanceContext;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.utility.trace.ErrMsgID;

class FlusherTask implements Runnable {
    private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    DeepdiveProfiler m_profiler;
    /**
     * The flusher's own allocation and CPU use. Deltas from each run that found snapshots are
     * added here, and the totals are folded into ProfilerStats only when the report is printed.
     */
    private long m_memoryAllocatedByFlusher = 0;
    private long m_cpuConsumedByFlusher = 0;
    private long m_threadId = 0;
    /**
     * Running totals of uncompressed characters and compressed bytes over all chunks. They are
     * used only in the final report.
     */
    private long m_actualDataSize = 0;
    private double m_compressedDataSize = 0;
    private final static int BUFF_SIZE = 64*1024;
    private final static String NEW_LINE = "\n";

    /**
     * Number of chunks attempted so far. It is incremented before compression, so a chunk whose
     * compression fails still uses up an id, and the final value is reported as "Chunk sent".
     */
    private Integer m_chunkId = 0;

    /**
     * The stream and the scratch array are passed to every Compression.compress call, so one pair
     * serves all chunks instead of being allocated per chunk.
     */
    private ByteArrayOutputStream m_bos = new ByteArrayOutputStream(BUFF_SIZE);
    byte [] m_buffer = new byte[BUFF_SIZE];

    /**
     * Reused across runs and chunks. It is emptied at the start of run() and after each chunk is
     * sent.
     */
    private StringBuilder m_snapshotBuilder = new StringBuilder(64*1024); //Initial buffer size is 64 kb

    FlusherTask(ProfilerInfo profilerInfo, ProfilerShared profilerShared, ProfilerStats profilerStats, DeepdiveProfiler profiler) {
        m_profilerShared = profilerShared;
        m_profilerStats = profilerStats;
        m_profilerInfo = profilerInfo;
        this.m_profiler = profiler;
    }

    private ProfilerShared m_profilerShared = null;
    private ProfilerStats m_profilerStats = null;
    private ProfilerInfo m_profilerInfo = null;

    @Override
    public void run() {
        if ( _logger.isLoggable(Level.FINEST) )
            _logger.log(Level.FINEST, "Deepdive Flusher- Processing collected data");

        try {

            // Takes allocation and CPU readings of the current thread before any work, so the
            // difference taken after draining covers only this run.
            m_threadId = Thread.currentThread().getId();
            long m1 = ThreadData.getThreadMemoryAllocation(m_threadId);
            long c1 = ThreadData.getThreadCpuConsumption(m_threadId);

            Iterator<ThreadDetail> info;
            Iterator<DeepdiveRequestInstanceContext> itr;
            m_snapshotBuilder.setLength(0);

            // Condition.await needs the lock to be held. The wait ends when another thread signals
            // m_timeToFlush or when the time left until the window's end runs out.
            m_profilerShared.m_lock.lock();
            try {
                // If the end time has already passed, this value is zero or negative and await
                // returns at once, so a finished window never blocks here.
                long maxAwaitTime = m_profilerInfo.m_endTime.getTime() - System.currentTimeMillis();
                m_profilerShared.m_timeToFlush.await(maxAwaitTime, TimeUnit.MILLISECONDS);
            } finally {
                m_profilerShared.m_lock.unlock();
            }
            // When nothing is queued, no chunk is built and no accounting is done, but the
            // completion check below still runs.
            if (!m_profilerShared.m_snapshotsQueue.isEmpty()) {

                if (_logger.isLoggable(Level.FINEST) )
                    _logger.log(Level.FINEST, "Deepdive Flusher- Sending Snapshots " + m_profilerShared.m_snapshotsQueue.size());

                // Per-request snapshot counts, filled only when FINER logging is on. They are
                // printed and cleared at the next chunk send.
                Map<String, Integer> reqSnapshotMap = new HashMap<String, Integer>();
                while (!m_profilerShared.m_snapshotsQueue.isEmpty()) {
                    // Each queue entry is a two-element array: index 0 is the snapshot timestamp
                    // and index 1 is the List<ThreadDetail> captured at that moment.
                    Object[] snapshotInfo = m_profilerShared.m_snapshotsQueue.poll();
                    m_snapshotBuilder.append(ContentType.CONTENT_TYPE.TIME_STAMP).append(":").append(String.valueOf(snapshotInfo[0])).append(NEW_LINE);
                    info = ((List<ThreadDetail>) snapshotInfo[1]).iterator();

                    if(_logger.isLoggable(Level.FINER)){
                        collectRequestDebugInfo(reqSnapshotMap, (List<ThreadDetail>) snapshotInfo[1]);
                    }

                    while (info.hasNext()) {
                        final ThreadDetail threadInfo = info.next();


                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_ID).append(":").append(threadInfo.threadId).append(NEW_LINE);
                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_NAME).append(":").append(threadInfo.threadName).append(NEW_LINE);
                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_NAME_IDENTIFIER).append(":").append(threadInfo.nameIdentifier).append(NEW_LINE);
                        
                        // CPU and memory lines are written only when the snapshot recorded them.
                        // CPU is divided by 1,000,000, and memory is converted to MB, for example
                        // 3,145,728 bytes becomes 3.0.
                        if( threadInfo.cpuConsumed != null) {
                            m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_CPU).append(":").append(threadInfo.cpuConsumed/1000000).append(NEW_LINE);
                        }
                        if( threadInfo.memoryAlloc != null) {
                            m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_MEMORY).append(":").append(threadInfo.memoryAlloc/(1024.0F*1024.0F)).append(NEW_LINE);
                        }

                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_STATE).append(":").append(threadInfo.threadState).append(NEW_LINE);
                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.THREAD_BLOCKED_TIME).append(":").append(threadInfo.blockedTime).append(NEW_LINE);
                        // Only threads with a non-empty instance id write the request name and
                        // instance id lines.
                        if ( threadInfo.instanceId.length() > 0 ) {
                            m_snapshotBuilder.append(ContentType.CONTENT_TYPE.REQUEST_NAME).append(":").append(threadInfo.requestName).append(NEW_LINE);
                            m_snapshotBuilder.append(ContentType.CONTENT_TYPE.INSTANCE_ID).append(":").append(threadInfo.instanceId).append(NEW_LINE);
                        }

                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.FRAMES).append(":").append(threadInfo.stackTrace).append(NEW_LINE);
                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.COLLECTION_WEIGHTAGE).append(":").append(threadInfo.collectionWeightage).append(NEW_LINE);
                        m_snapshotBuilder.append(ContentType.CONTENT_TYPE.END_THREAD_DATA).append(":").append(NEW_LINE);

                         // Completed request contexts are attached after every thread block.
                         // Contexts that are still running are skipped and stay queued for a later
                         // pass.
                         itr = m_profilerShared.m_allInstanceDeepdiveCtxQueue.iterator();
                         while(itr.hasNext()) {
                            final  DeepdiveRequestInstanceContext reqInfo = itr.next();

                  		//check for running request.
                  		if(!reqInfo.completed)
                  			continue;

                         	m_snapshotBuilder.append(ContentType.CONTENT_TYPE.REQUEST_DETAIL).append(":").append(reqInfo.getRequestInstanceData()).append(NEW_LINE);
                         	if ( _logger.isLoggable(Level.FINER) )
                    			_logger.log(Level.FINER, "Deepdive Profiler :- Sending Request : "+reqInfo.getRequestName() + " cpu : "+reqInfo.cpuConsumed + " memory : "+reqInfo.memoryConsumed  + " chunk id : " + m_chunkId);
                	    // Removing through the iterator makes each completed context written at
                	    // most once.
                	    itr.remove();

                	    // Stops adding request details once the estimate passes the threshold.
                	    // Contexts not yet reached stay in the shared queue for later threads or
                	    // runs.
                	    if((2 * m_snapshotBuilder.length() / (1024.0F * 1024.0F)) > m_profiler.m_snapshotsMemThreshold)
                	    	break;
                         }

                        // Subtracts this thread detail's size from the shared footprint counter
                        // before the object is handed back for reuse.
                        m_profilerShared.m_collectedSnapshotsMemoryFootprint.set(m_profilerShared.m_collectedSnapshotsMemoryFootprint.get() - threadInfo.size);
                        info.remove();
                        // The detail is removed from its snapshot list and placed on the free
                        // list, where it can be reused for later snapshots.
                        m_profilerShared.m_freeThreadDetObjList.add(threadInfo);
                        // Estimates memory as 2 bytes per char. For example, 600,000 chars gives
                        // 1,200,000 / 1,048,576 ≈ 1.14 MB, which is then compared with the
                        // threshold.
                        if ((2.0F * m_snapshotBuilder.length() / (1024.0F * 1024.0F)) > m_profiler.m_snapshotsMemThreshold) {
                            // Marks the chunk as last only if profiling is FINISHED and no
                            // snapshots remain queued at the moment of sending.
                            boolean lastChunk = (ProfilerStatus.FINISHED==m_profilerInfo.m_profilingStatus & m_profilerShared.m_snapshotsQueue.isEmpty());
                            compressAndSendData(m_snapshotBuilder, lastChunk, reqSnapshotMap);
                            m_snapshotBuilder.setLength(0);
                         
                            // After each full chunk the flusher waits again, so sends are spaced
                            // by flush signals or by the window end, rather than sent back to
                            // back.
                            m_profilerShared.m_lock.lock();
                            try {
                                long maxAwaitTime = m_profilerInfo.m_endTime.getTime() - System.currentTimeMillis();
                                m_profilerShared.m_timeToFlush.await(maxAwaitTime, TimeUnit.MILLISECONDS);
                            } finally {
                                m_profilerShared.m_lock.unlock();
                            }
                        }
                    }
                }

                // process remaining data, if any
                if ( m_snapshotBuilder.length() > 0 ) {
                    // Sends whatever is left below the threshold after the queue has been drained.
                    boolean lastChunk = (ProfilerStatus.FINISHED==m_profilerInfo.m_profilingStatus & m_profilerShared.m_snapshotsQueue.isEmpty());
                    compressAndSendData(m_snapshotBuilder, lastChunk, reqSnapshotMap);
                }
                // Adds this run's own allocation and CPU deltas to the flusher totals.
                long m2 = ThreadData.getThreadMemoryAllocation(m_threadId);
                long c2 = ThreadData.getThreadCpuConsumption(m_threadId);
                m_memoryAllocatedByFlusher  += (m2 - m1);
                m_cpuConsumedByFlusher += (c2 - c1);
            }
            // This is evaluated on every run, including runs with nothing queued, so a finished
            // profiler with an empty queue is always shut down here.
            boolean lastChunk = (ProfilerStatus.FINISHED==m_profilerInfo.m_profilingStatus & m_profilerShared.m_snapshotsQueue.isEmpty());
            if (lastChunk) {
            	m_profiler.notifyNormalStatus(DeepdiveStatusCode.APMS0005.intValue(), m_chunkId);
            	printDiagnosticInformation();
            	// Cancels the scheduled flusher future with interrupt before the status is reset
            	// and shared state is cleaned up.
            	m_profiler.m_snapshotFlusherFuture.cancel(true);
                m_profilerInfo.m_profilingStatus = ProfilerStatus.IDLE;
                m_profiler.cleanup();
            }

        } catch (Exception e) {
    		// An interrupt can arrive during await, for example when the future is cancelled. It
    		// is still reported as error APM5002, and cleanup still runs.
    		if ( e instanceof InterruptedException ) {
    			_logger.log(Level.WARNING, "Deepdive Flusher- Flusher got interrupted. It is safe to ignore this exception if it occurred while disabling the profiler", e);
            } else {
                _logger.log(Level.WARNING, "Deepdive Flusher- Failed to dump profiling sample data. ", e);
            }
            m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
            cleanup();
        } catch (ThreadDeath t) {
            // ThreadDeath is caught before the general Throwable handler so it can be rethrown
            // after cleanup instead of being swallowed.
            _logger.log(Level.SEVERE, "Deepdive Flusher- Critical error encountered. Stopping profiler. ", t);
            m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
            cleanup();
            throw t;
        } catch (Throwable t) {
            // Out-of-memory errors are reported with their own error id, APM5005. Every other
            // Throwable is reported as APM5002.
            if ( t instanceof OutOfMemoryError ) {
                _logger.log(Level.SEVERE, "Deepdive Flusher- Out of memory error encountered. ", t);
                m_profiler.notifyError(ErrMsgID.APM5005.getErrorNumber());
            } else {
                _logger.log(Level.SEVERE, "Deepdive Flusher- Critical error encountered. Stopping profiler. ", t);
                m_profiler.notifyError(ErrMsgID.APM5002.getErrorNumber());
            }
            cleanup();
        }
    }

    /**
     * Shared error-path reset: sets the status to IDLE when profiler info is present, then
     * delegates to the profiler's cleanup.
     */
    private void cleanup() {
        if ( m_profilerInfo != null ) {
            m_profilerInfo.m_profilingStatus = ProfilerStatus.IDLE;
        }
        m_profiler.cleanup();

    }

    /**
     * Folds the flusher's totals into the shared stats first, so the overall figures below include
     * the flusher's own cost.
     */
    private void printDiagnosticInformation() {
    	m_profilerStats.m_overallMemAllocationDone.addAndGet(m_memoryAllocatedByFlusher);
    	m_profilerStats.m_overallCpuConsumed.addAndGet(m_cpuConsumedByFlusher);

    	_logger.log(Level.INFO, "Deepdive Flusher- Total Memory Allocated (MB) Service : " + (m_memoryAllocatedByFlusher/(1024.0F*1024.0F)));
		// CPU values are divided by 1,000,000, and the report labels the result in milliseconds.
		_logger.log(Level.INFO, "Deepdive Flusher- Total CPU consumed (ms) Service : " +(m_cpuConsumedByFlusher/1000000));
		_logger.log(Level.INFO, "\n\n\t\t\t\t\t\t----------- Deepdive Profiler Resource consumption report -------------------");
		_logger.log(Level.INFO, "\t ----- Collected Data Size(MB) :     " + (m_actualDataSize/(1024.0F*1024.0F)));
		_logger.log(Level.INFO, "\t ----- Compressed Data Size(MB) :    " + (m_compressedDataSize/(1024.0F*1024.0F)));
		_logger.log(Level.INFO, "\t ----- Total Memory Allocated(MB) :  " + ((m_profilerStats.m_overallMemAllocationDone.get())/(1024.0F*1024.0F)));
		_logger.log(Level.INFO, "\t ----- Total Cpu consumed(ms) :      " + (m_profilerStats.m_overallCpuConsumed.get()/1000000) );
		_logger.log(Level.INFO, "\t ----- Cpu Cores :                   " + SystemData.getNumberOfCpus());
		_logger.log(Level.INFO, "\t ----- Chunk sent :                  " + m_chunkId);
		// GC overhead is reported as the current reading minus the baseline captured when
		// ProfilerStats was initialized.
		_logger.log(Level.INFO, "\t ----- GC Overhead(ms) :             " + (SystemData.getGcOverhead()-m_profilerStats.m_gcOverheadAtBeginning));
		_logger.log(Level.INFO, "\n");
		_logger.log(Level.INFO, "Deepdive Flusher- Completed profiler task for interval : "+ m_profilerInfo.m_startTime + " -"+ m_profilerInfo.m_endTime);
    }

    /**
     * Common helper to compress and forward profiler data
     *
     * @param snapshotBuilder
     * @param lasChunk
     * @param reqSnapshotMap
     */
    private void compressAndSendData(StringBuilder snapshotBuilder, boolean lasChunk, Map<String, Integer> reqSnapshotMap) {
        // Returns without sending when the builder is empty or compression fails. Otherwise it
        // assigns the next chunk id, builds a DeepdiveDiagnosticData with window, keys and system
        // figures, queues it on the sender and adds to the size totals.
        byte[] compressedData;

        // Debug counts are printed before the chunk id is incremented, so they are tagged with the
        // previous chunk's id.
        if(_logger.isLoggable(Level.FINER) && reqSnapshotMap.size() > 0) {
            printRequestSnapshotDebugInfo(reqSnapshotMap);
            reqSnapshotMap.clear();
        }

        if (snapshotBuilder == null || snapshotBuilder.length() <= 0) {
            if ( _logger.isLoggable(Level.FINER) )
                _logger.log(Level.FINER, "Deepdive Flusher- No data for compression ");
        } else {

            // The id is incremented before the compression attempt, so the log line and the data
            // object share this number.
            m_chunkId++;
            _logger.log(Level.INFO, "Deepdive Flusher- compressing and sending data. Chunk id: "+ m_chunkId + " Actual data size : "+ snapshotBuilder.length());
            try {
                compressedData = Compression.compress(snapshotBuilder, m_bos, m_buffer);
            } catch (IOException e) {
                _logger.log(Level.WARNING, "Deepdive Flusher- Failed to compress Deepdive Profiler data for chunk " + m_chunkId, e);
                return;
            }

            if (compressedData != null) {

                if ( _logger.isLoggable(Level.FINER) )
                    _logger.log(Level.FINER, "Deepdive Flusher- compressed data size " + compressedData.length);
                // Window length in milliseconds, from Date.getTime. It is the denominator of the
                // percentages below.
                long duration = m_profilerInfo.m_endTime.getTime()-m_profilerInfo.m_startTime.getTime();

                // Forward compressed data
                DeepdiveDiagnosticData profilerData = new DeepdiveDiagnosticData(IDeepdiveDiagnosticData.DIAG_TYPE.PROFILER);
                // Records the algorithm name with the data, so the receiver knows how to read
                // m_data.
                profilerData.m_compressionAlgoUsed = Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED.getName();
                profilerData.m_data = compressedData;
                profilerData.m_chunkId = m_chunkId;
                profilerData.m_lastChunk = lasChunk;
                profilerData.m_startTime = m_profilerInfo.m_startTime.getTime();
                profilerData.m_endTime = m_profilerInfo.m_endTime.getTime();
                profilerData.m_groupLongKey = m_profilerInfo.m_groupLongKey;
                profilerData.m_profilerLongKey = m_profilerInfo.m_profilerLongKey;
                profilerData.m_asIdKey = m_profilerInfo.m_asLongKey;
                profilerData.m_uncompressedDataSize = snapshotBuilder.length();
                profilerData.m_numberOfCpus = SystemData.getNumberOfCpus();

                // Computed only when both readings and the duration are positive. For example, a
                // delta of 30,000,000,000 over a 60,000 ms window gives 30e9 × 100 / 6e10 = 50.0.
                Long currCpuUsed = SystemData.getProcessCpu();
                if(currCpuUsed > 0 && m_profilerStats.m_systemCpuAtBeginning > 0 && duration > 0) {
                	profilerData.m_cpuUsedPercent = (currCpuUsed-m_profilerStats.m_systemCpuAtBeginning) * 100.0/(duration*1000000);
                }

                Long currGcOverhead = SystemData.getGcOverhead();
                if(currGcOverhead > 0 && m_profilerStats.m_gcOverheadAtBeginning > 0 && duration > 0) {
                	// The same guard applies. For example, a GC overhead delta of 1,200 over
                	// 60,000 gives 1,200 × 100 / 60,000 = 2.0.
                	profilerData.m_gcOverheadPercent = (currGcOverhead-m_profilerStats.m_gcOverheadAtBeginning) * 100.0/duration;
                }

                // Average of the accumulated memory-percent readings. For example, a sum of 240
                // over 4 collections gives 60.
                if(m_profilerStats.m_systemMemoryUsedPercent > 0 && m_profilerStats.m_collectionCount > 0)
                	profilerData.m_memoryUsedPercent = m_profilerStats.m_systemMemoryUsedPercent/m_profilerStats.m_collectionCount;

                // The data object is queued on the agent-wide sender. This method does not
                // transmit it itself.
                SingletonManager.getSender().add(profilerData);

                m_actualDataSize+= m_snapshotBuilder.length();
                m_compressedDataSize+=compressedData.length;

                if ( _logger.isLoggable(Level.FINER) )
                		_logger.log(Level.FINER, "Deepdive Flusher-  input size(MB) " + (m_snapshotBuilder.length()) / (1024.0F * 1024.0F) +" Compressed output size(KB) : " + (compressedData.length) / 1024);

            } else {
                _logger.log(Level.WARNING, "Deepdive Flusher- Failed to compress data. ");
            }
        }
    }


    /**
     * Counts how many threads in one snapshot belong to each request name. For example, threads
     * for requests A, A and B give {A=2, B=1}. Counts add up across snapshots until the next chunk
     * send clears them.
     */
    private void collectRequestDebugInfo(Map<String, Integer> reqSnapshotMap, List<ThreadDetail> snapshotThreadInfoList) {
        for(ThreadDetail threadDetail : snapshotThreadInfoList){
           String reqName = threadDetail.getRequestName().toString();
           if(reqName == null || reqName.isEmpty())
               continue;
           Integer count;
           if((count = reqSnapshotMap.get(reqName)) == null) {
               reqSnapshotMap.put(reqName,1);
           } else {
               reqSnapshotMap.put(reqName, ++count);
           }
        }
    }

    private void printRequestSnapshotDebugInfo(Map<String, Integer> reqSnapshotMap) {
        for(Map.Entry<String, Integer> entry : reqSnapshotMap.entrySet()) {
            _logger.log(Level.FINER, "Deepdive Flusher- Request name : " + entry.getKey() + " snapshot count : " + entry.getValue() + " chunk id : " + m_chunkId);
        }
    }
}
