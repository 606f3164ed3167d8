/*
 * Groups, for one instance, a weakly held snapshot list, its snapshot controller and a list of
 * operation Deepdive IDs.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InstanceSnapshotHolder
{
	public WeakReference<List> m_instanceSnapshots;
	public ThreadInstanceSnapshotController m_snapshotController;
	/**
	 * The empty list here is always replaced by the constructor argument.
	 */
	public List<Long> m_operationDeepdiveIdList = new ArrayList<>();

	public InstanceSnapshotHolder(WeakReference<List> instanceSnapshots, ThreadInstanceSnapshotController snapshotController, List<Long> operationIdList)
	{
		m_instanceSnapshots = instanceSnapshots;
		m_snapshotController = snapshotController;
		m_operationDeepdiveIdList = operationIdList;
	}
}
