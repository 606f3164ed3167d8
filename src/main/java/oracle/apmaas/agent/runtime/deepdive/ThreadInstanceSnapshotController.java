/*
 * Decides whether a thread snapshot is due: one is due once the configured interval, compared in
 * milliseconds, has passed since the last recorded collection time.
 */
package oracle.apmaas.agent.runtime.deepdive;

import oracle.apmaas.agent.runtime.context.SingletonManager;

public class ThreadInstanceSnapshotController {
 
    long m_threadSnapshotsCollectionInterval = SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveCollectionInterval();
    long m_lastCollectionTimeStamp = 0l;
    int m_snapshotCount = 0;
  
    public boolean isCollectSnapshot() {
        // While m_lastCollectionTimeStamp is still 0, this is true on the first check.
        return System.currentTimeMillis() - m_lastCollectionTimeStamp >= m_threadSnapshotsCollectionInterval;
    }
}
