/*
 * Pairs a ThreadInfo with a custom thread state, which DeepdiveSnapshotCompressor writes as the
 * threadState tag in place of ThreadInfo's own.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.ThreadInfo;

import oracle.apmaas.common.agentToEngine.deepdive.utility.CustomThreadState;

public class DeepdiveThreadInfo
{
	ThreadInfo threadInfo;

	CustomThreadState.STATE enhancedState;

	public DeepdiveThreadInfo(ThreadInfo threadInfo, CustomThreadState.STATE enhancedState)
	{
		this.threadInfo = threadInfo;
		this.enhancedState = enhancedState;
	}
}
