/*
 * State shared between the code that produces snapshots and FlusherTask. The lock and its
 * m_timeToFlush condition wake the flusher. Snapshots arrive on a concurrent queue as {timestamp,
 * List<ThreadDetail>} arrays. Consumed ThreadDetail objects are recycled through a free list, and
 * the total size of held snapshots is tracked in an atomic counter.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveRequestInstanceContext;

public class ProfilerShared {
	/**
	 * FlusherTask lowers this by each ThreadDetail's size as it consumes it.
	 */
	AtomicLong m_collectedSnapshotsMemoryFootprint = new AtomicLong(0);
	Lock m_lock = new ReentrantLock();
	/**
	 * Bound to m_lock, so a thread must hold m_lock both to await and to signal it.
	 */
	Condition m_timeToFlush = m_lock.newCondition();
	ConcurrentLinkedQueue<Object[]> m_snapshotsQueue = new ConcurrentLinkedQueue<Object[]>();
	ConcurrentLinkedQueue<ThreadDetail> m_freeThreadDetObjList = new ConcurrentLinkedQueue<ThreadDetail>();

    public final static int MAX_ALLOWED_ACTIVE_INSTANCE_SIZE = 25000;
    /**
     * Holds weak references, so an entry in this queue alone does not keep its sample from being
     * garbage collected.
     */
    Queue<WeakReference<AgentInstanceSample>> m_activeInstanceQueue = new ConcurrentLinkedQueue<WeakReference<AgentInstanceSample>>();
	/**
	 * FlusherTask writes only contexts marked completed and removes them as it writes them.
	 * Contexts that are still running stay in the queue.
	 */
	public Queue<DeepdiveRequestInstanceContext> m_allInstanceDeepdiveCtxQueue = new ConcurrentLinkedQueue<DeepdiveRequestInstanceContext>();
	
	public ConcurrentLinkedQueue<Object[]> getSnapshotsQueue(){
		return m_snapshotsQueue;
	}
	
	public Queue<DeepdiveRequestInstanceContext> getAllInstanceDeepdiveCtxQueue(){
		return  m_allInstanceDeepdiveCtxQueue;
	}

}
