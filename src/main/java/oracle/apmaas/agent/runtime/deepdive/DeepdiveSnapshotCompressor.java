package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.ThreadInfo;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.ThreadStackUtil;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.agentToEngine.deepdive.utility.CustomThreadState;

/**
 * Turns a list of snapshots into one tagged text block, deflated or left plain.
 */
public class DeepdiveSnapshotCompressor
{
	private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

	// Tag for the timestamp
	private static final String SNASHOT_TIME_STAMP = "timeStamp:";
	// Tag for the threadId
	private static final String THREAD_ID = "threadId:";
	// Tag for the threadName
	private static final String THREAD_NAME = "threadName:";
	// Tag for the threadState
	private static final String THREAD_STATE = "threadState:";
	// Tag for the stack frames
	public static final String SNAPSHOT_FRAMES = "stackFrames:";

	// new line separator symbol
	public static final String NEW_LINE = "\n";

	// common buffer for storing outbound data
	private StringBuilder m_snapshotsBuffer = new StringBuilder();

	/**
	 * Optimize the snapshot thread stack frame with compression
	 * @param threadStackSnapshots Set of thread stack snapshots 
	 * @param compressionAlgorithm Compression algorithm
	 * @return compressed string value
	 */
	public String getOptimizedSnapshots(List<Object[]> threadStackSnapshots, Compression.CompressionAlgorithm compressionAlgorithm)
	{
		// The lock guards the shared buffer; without it, concurrent callers would reset or
		// interleave each other's text.
		synchronized (this)
		{
			// reset common buffer for reuse
			m_snapshotsBuffer.setLength(0);

			if (threadStackSnapshots != null && threadStackSnapshots.size() > 0)
			{
				// parse the snapshots and add them to the common send buffer
				// parse one snapshot information
				for (Object[] snapDetail : threadStackSnapshots)
				{
					// Each entry is {timestamp, DeepdiveThreadInfo}, and index 1 must be a
					// DeepdiveThreadInfo or the cast fails.
					DeepdiveThreadInfo deepdiveThreadInfo = (DeepdiveThreadInfo) snapDetail[1];
					ThreadInfo threadInfo = deepdiveThreadInfo.threadInfo;
					// get thread details
					long threadId = threadInfo.getThreadId();
					String threadName = threadInfo.getThreadName();
					// Uses the enhanced state rather than ThreadInfo's own state.
					CustomThreadState.STATE threadState = deepdiveThreadInfo.enhancedState;
					StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
					// TimeStamp
					m_snapshotsBuffer.append(SNASHOT_TIME_STAMP).append(snapDetail[0]).append(NEW_LINE);
					// Thread ID
					m_snapshotsBuffer.append(THREAD_ID).append(threadId).append(NEW_LINE);
					// Thread Name
					m_snapshotsBuffer.append(THREAD_NAME).append(threadName).append(NEW_LINE);
					// Thread State
					m_snapshotsBuffer.append(THREAD_STATE).append(threadState).append(NEW_LINE);
					// Thread frames stack
					m_snapshotsBuffer.append(SNAPSHOT_FRAMES);
					// One record per snapshot, e.g.
					// "timeStamp:1000\nthreadId:42\nthreadName:main\nthreadState:RUNNABLE\nstackFrames:<frames>\n".
					// ThreadStackUtil writes the frame text.
					ThreadStackUtil.parseThreadStack(stackTraceElements, m_snapshotsBuffer);
					m_snapshotsBuffer.append(NEW_LINE);
				}

				String compressedData = "";
				// compress the data based on the selected algorithm
				switch (compressionAlgorithm)
				{
				case JAVA_DEFLATER_BEST_SPEED:
					compressedData = Compression.compressWithDeflaterBestSpeed(m_snapshotsBuffer);
					break;
				case NO_COMPRESSION:
					// toString copies, so the returned text is unaffected when the buffer is
					// reused.
					compressedData = m_snapshotsBuffer.toString();
					break;
				default:
					_logger.log(Level.WARNING, "Invalid Deepdive snapshot compression algorithm : " + compressionAlgorithm + ". Some instances might miss snapshot data.");
					// An unknown algorithm yields null, distinct from "" for no snapshots. A null
					// algorithm throws from the switch.
					return null;
				}

				if (_logger.isLoggable(Level.FINER))
				{
					_logger.log(Level.FINER, "Deepdive snapshot compressed data : " + compressedData);
				}

				return compressedData;
			}
			// empty string if no snapshots are provided
			return "";
		}
	}
}
