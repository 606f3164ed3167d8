package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;

/**
 * Manager for threads of active agent instances(incoming instances). Once an instance is in 'active' finished, and reported this data will be removed from cache.
 * This class also maintain the maximum allowed queue size and clean up mechanisms. 
 */
public class DeepdiveActiveThreadHandler {
    
    // Queue to hold active agent instances (We have to hold weak references for it, to allow cleanup if GC collects them)
    Queue<WeakReference<AgentInstanceSample>> m_activeInstanceQueue = new ConcurrentLinkedQueue<WeakReference<AgentInstanceSample>>();
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    
    // Maximum queue size limit
    // This queue size has nothing to do with the total number of threads within queue. It just indicates the number of instances in the queue. i.e One instance contains total Threads, inflight at that particular time.
    private static final int MAX_ALLOWED_ACTIVE_INSTANCES_QUEUE_SIZE = 6000;
   
    /**
     * Adds first and checks the size afterwards, so the queue briefly holds one entry over the
     * limit before cleanup runs. When deepdive is disabled nothing is queued. On a
     * ConcurrentLinkedQueue, size() counts by walking the queue, so this check takes time in
     * proportion to the queue length.
     */
    public void addToActiveInstanceQueue(WeakReference<AgentInstanceSample> instanceSample) {
        // Nothing to track when deepdive is disabled
        if(SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveDisabled()) {
            return;
        }
        m_activeInstanceQueue.add(instanceSample);

        // Do a clean-up if the queue limit is reached
        if(m_activeInstanceQueue.size() > MAX_ALLOWED_ACTIVE_INSTANCES_QUEUE_SIZE) {
            doCleanup();
        }
    }
    
    /**
     * Cleanup runs in two passes. The first drops entries whose referent has been collected. Only
     * if the queue is still over the limit does the second pass discard live entries. Any
     * exception is logged here and not passed on, so adding an instance never fails because of
     * cleanup.
     */
    private void doCleanup() {

        try {
            if (_logger.isLoggable(Level.FINER)) {
                _logger.log(Level.FINER, "Deepdive: - Active instance queue size reached max limit, performing clean up");
            }

            // Iterate through the queue to remove instances, which are already reported(GC collected)
            Iterator<WeakReference<AgentInstanceSample>> itr = m_activeInstanceQueue.iterator();
            while (itr.hasNext()) {
                WeakReference<AgentInstanceSample> instanceHolder = itr.next();
                AgentInstanceSample instance = instanceHolder.get();
                if (instance == null) {
                    // The iterator of a ConcurrentLinkedQueue supports remove and is weakly
                    // consistent, so entries added concurrently do not make this loop throw.
                    itr.remove();
                }
            }
            if (_logger.isLoggable(Level.FINER)) {
                _logger.log(Level.FINER, "Deepdive: - After soft clean up, queue size : " + m_activeInstanceQueue.size());
            }
            
            // If there are still more than MAX_ALLOWED_ACTIVE_INSTANCES_QUEUE_SIZE instances in queue, drop the oldest ones until the limit is met.
            // This cleanup is risky, as we might clean some valid instances.
            if (m_activeInstanceQueue.size() > MAX_ALLOWED_ACTIVE_INSTANCES_QUEUE_SIZE) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.log(Level.FINER, "Deepdive: - Performing forced removal, queue size : " + m_activeInstanceQueue.size());
                }
                while (m_activeInstanceQueue.size() > MAX_ALLOWED_ACTIVE_INSTANCES_QUEUE_SIZE) {
                    // Entries are appended at the tail, so poll takes the earliest-added instance
                    // first. The loop stops once the size is back at the limit.
                    m_activeInstanceQueue.poll();
                }
            }
        }
        catch(Exception e) {
            _logger.log(Level.WARNING, "Deepdive: -Failed to perform clean deepdive actie instance clean up ",e);                
        }
    }
    
    /**
     * Manage the stack snapshot collections for an instance which has exceeded its maximum allowed snapshot count (to avoid memory pressure).
     * Every second snapshot of the given thread is removed from the instance snapshots, then the controller's
     * collection interval is doubled and its snapshot count is halved for further collections.
     * 
     * @param instanceStackSnapshots
     * @param threadId
     * @param controller
     */
    public static void manageInstanceSnapshots(List<Object[]> instanceStackSnapshots, long threadId, ThreadInstanceSnapshotController controller) {
        
        // Only the given thread's entries are thinned. The first, third, fifth and so on are kept,
        // and snapshots of other threads in the same list are untouched. Each entry must be
        // {timestamp, ThreadInfo}. For example, with this thread's snapshots s1..s4 the list keeps
        // s1 and s3, the interval goes from 250 to 500 and the count goes from 16 to 8. The
        // controller is adjusted even when no entry matched. A null list, or an exception before
        // the update, leaves the controller unchanged.
        try {
            if (instanceStackSnapshots != null) {
                Iterator<Object[]> itr = instanceStackSnapshots.iterator();
                int cnt = 1;
                while (itr.hasNext()) {
                    Object[] snapshotInfo = itr.next();
                    ThreadInfo thrInfo = (ThreadInfo) snapshotInfo[1];
                    if (thrInfo.getThreadId() == threadId) {
                        // cnt advances only on matching entries, so the every-second rule applies
                        // per thread even when several threads' snapshots are interleaved.
                        if ((cnt++ % 2) == 0) {
                            itr.remove();
                        }
                    }
                }

                // Updating controller with increased interval and decreased snapshot number
                controller.m_threadSnapshotsCollectionInterval *= 2;
                controller.m_snapshotCount /= 2;
            }
        }
        catch(Exception e) {
            _logger.log(Level.WARNING, "Failed in managing snapshots of an instance for deep-dive purpose. Some of reported instances might have incomplete stack snapshot information." ,e);                
        }
    }
    
    /**
     * This add the collected stack snapshots by deepdive collector to active instances.
     * 
     * @param timeStamp
     * @param collectedSnapshots
     * @param threadInstanceMap
     */
    public void addCollectedSnapshotsToInstances(long timeStamp, Map<Long, ThreadInfo> collectedSnapshots, Map<Long, WeakReference<AgentInstanceSample>> threadInstanceMap) {
        
        // The caller's threadInstanceMap is modified. An entry is removed when its instance has
        // been collected, when its controller map is null, or when the snapshot list or that
        // thread's controller is missing. Remaining entries each get one snapshot stamped with
        // timeStamp.
        try {
            // Loop through active instances and add snapshots info
            Iterator<Map.Entry<Long, WeakReference<AgentInstanceSample>>> itr = threadInstanceMap.entrySet().iterator();
            while (itr.hasNext()) {
                
                Map.Entry<Long, WeakReference<AgentInstanceSample>> entry = itr.next();
                AgentInstanceSample instance = entry.getValue().get();
                if (instance != null) {            
                    long threadId = entry.getKey();
                    Map<Long, ThreadInstanceSnapshotController> threadSnapControllerMap = instance.m_threadSnapshotControllerMap;
                    if (threadSnapControllerMap != null) {
                        ThreadInstanceSnapshotController controller = threadSnapControllerMap.get(threadId);
                        List snapshots = instance.m_snapshots;
                        if (snapshots != null && controller != null) {
                            // Thinning happens before the new snapshot is added. With a limit of
                            // 16, the 17th collection halves the count to 8 and then adds one,
                            // leaving 9.
                            if (controller.m_snapshotCount >= SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveMaxAllowedSnapshotsPerInstance()) {
                                manageInstanceSnapshots(snapshots, threadId, controller);
                            }
                            // The element order {timestamp, ThreadInfo} must match
                            // manageInstanceSnapshots, which reads the ThreadInfo at index 1.
                            snapshots.add(new Object[] { timeStamp, collectedSnapshots.get(threadId) });
                            controller.m_snapshotCount++;
                            controller.m_lastCollectionTimeStamp = timeStamp;
                            if (_logger.isLoggable(Level.FINER)) {
                                _logger.log(Level.FINER, "Deepdive:- Added snapshot to request ( thread Id : " + threadId + " , instance Id : " + instance.getInstanceId() + " )");
                            }
                        } else {
                            if (_logger.isLoggable(Level.FINER)) {
                                _logger.log(Level.FINER, "Deepdive:-Removed instance reference(snapshot data got compressed) : " + instance.getInstanceId());
                            }
                            itr.remove();
                        }
                    } else {
                        if (_logger.isLoggable(Level.FINER)) {
                            _logger.log(Level.FINER, "Deepdive:-Removed instance reference(thread Map marked null) : " + instance.getInstanceId());
                        }
                        itr.remove();
                    }
                } else {
                    if (_logger.isLoggable(Level.FINER)) {
                        _logger.log(Level.FINER, "Deepdive:-Removed instance reference(instance ref null) ");
                    }
                    itr.remove();
                }
            }
        }
        catch(Exception e) {
            _logger.log(Level.WARNING, "Failed in adding snapshots to an instance snapshot list for deep-dive purpose. Some of the reported instances might have incomplete stack snapshot information." ,e);                
        }
    }
    
    /**
     * Return the Map containing all active instances' ThreadId  : Instance ref.
     * 
     * @return
     */
    public Map<Long, WeakReference<AgentInstanceSample>> getActiveInstancesMap() {
        
        // A new map is built on every call. The shared queue is pruned along the way of entries
        // whose instance was collected or whose thread map is null. If an exception occurs, the
        // map built so far is returned.
        Map<Long, WeakReference<AgentInstanceSample>> threadIdList = new HashMap<Long, WeakReference<AgentInstanceSample>>();
        try {
            Iterator<WeakReference<AgentInstanceSample>> itr = m_activeInstanceQueue.iterator();
            while (itr.hasNext()) {
                WeakReference<AgentInstanceSample> instanceHolder = itr.next();
                AgentInstanceSample instance = instanceHolder.get();
                if (instance != null) {
                    Map<Long, ThreadInstanceSnapshotController> instanceThreads = instance.m_threadSnapshotControllerMap;
                    if (instanceThreads != null) {
                        Iterator<Map.Entry<Long, ThreadInstanceSnapshotController>> thrItr = instanceThreads.entrySet().iterator();
                        while (thrItr.hasNext()) {
                            Map.Entry<Long, ThreadInstanceSnapshotController> ins = thrItr.next();
                            // Only threads whose controller asks for snapshots are returned. A
                            // thread id present in several instances maps to the instance found
                            // last in queue order, because put overwrites earlier entries.
                            if (ins.getValue().isCollectSnapshot()) {
                                threadIdList.put(ins.getKey(), instanceHolder);
                            }
                        }
                    } else {
                        if (_logger.isLoggable(Level.FINER)) {
                            _logger.log(Level.FINER, "Deepdive:-Removed instance reference(thread map marked null) : " + instance.getInstanceId());
                        }
                        itr.remove();
                    }
                } else {
                    if (_logger.isLoggable(Level.FINER)) {
                        _logger.log(Level.FINER, "Deepdive:-Removed instance reference(instance ref null) ");
                    }
                    itr.remove();
                }
            }            
        }
        catch(Exception e) {
            _logger.log(Level.WARNING, "Failed in getting active instances' thread ids for deep-dive purpose. Some of the reported instances might not have stack snapshots information." ,e);                
        }
        return threadIdList;
    }
}
