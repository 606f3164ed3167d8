/*
 * Stands in for the deepdive profiler in the simulator. A request to schedule a profiler run is
 * refused with false. Every other overridden method forwards unchanged to DeepdiveProfiler, so
 * status, settings and notification calls behave as in the parent.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.lang.ref.WeakReference;
import java.util.Date;

import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveProfiler;
import oracle.apmaas.agent.runtime.deepdive.profiler.ProfilerInfo;
import oracle.apmaas.agent.runtime.deepdive.profiler.ProfilerShared;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;

public class SimDeepdiveProfiler extends DeepdiveProfiler {
	
    /**
     * The empty body still runs DeepdiveProfiler's no-argument constructor implicitly, as Java
     * requires, so anything that constructor sets up is still done.
     */
    public SimDeepdiveProfiler() {
	    // Do nothing in simulator
	}
	
	/**
	 * Unlike the simulator's deepdive data collector, cleanup here still runs the parent's
	 * cleanup.
	 */
	@Override
	public void cleanup() {
	    super.cleanup();
	}
	
    /**
     * Refuses every schedule request with false without calling the parent, so no profiling window
     * is set up for the given times and keys.
     */
    @Override
    public boolean scheduleProfiler(Date startTime, Date endTime, String groupLongKey, String profilerLongKey) {
        // Not implemented in simulator
        return false;
    }

    /**
     * This and the remaining overrides forward unchanged to the parent, so settings, status and
     * notification calls keep the parent's behaviour.
     */
    @Override
    public Boolean disableProfiler(Boolean disableProfiler) {
        return super.disableProfiler(disableProfiler);
    }

    @Override
    public Boolean getDisableProfiler() {
        return super.getDisableProfiler();
    }

    @Override
    public void enableCpuCollection(boolean enableCollection) {
        super.enableCpuCollection(enableCollection);
    }

    @Override
    public boolean getEnableCpuCollection() {
        return super.getEnableCpuCollection();
    }

    @Override
    public void enableMemoryAlloc(boolean enableCollection) {
        super.enableMemoryAlloc(enableCollection);
    }

    @Override
    public boolean getEnableMemoryCollection() {
        return super.getEnableMemoryCollection();
    }

    @Override
    public void setCollectionInterval(int collectionInterval) {
        super.setCollectionInterval(collectionInterval);
    }

    @Override
    public int getCollectionInterval() {
        return super.getCollectionInterval();
    }

    @Override
    public void setSnapshotsMemoryThreshold(long snapshotsMemoryThreshold) {
        super.setSnapshotsMemoryThreshold(snapshotsMemoryThreshold);
    }

    @Override
    public long getSnapshotsMemThreshold() {
        return super.getSnapshotsMemThreshold();
    }

    /**
     * The sample arrives as a WeakReference, so holding this queue entry alone does not stop the
     * sample from being garbage collected.
     */
    @Override
    public boolean addToActiveInstanceQueue(WeakReference<AgentInstanceSample> instanceSample) {
        return super.addToActiveInstanceQueue(instanceSample);
    }

    @Override
    public ProfilerInfo.ProfilerStatus getProfilingStatus() {
        return super.getProfilingStatus();
    }

    @Override
    public boolean isProfilerRunning() {
        return super.isProfilerRunning();
    }

    @Override
    public void notifyError(int errorNum) {
        super.notifyError(errorNum);
    }

    @Override
    public void notifyNormalStatus(int statusNum) {
        super.notifyNormalStatus(statusNum);
    }

    @Override
    public void notifyNormalStatus(int statusNum, int totalChunks) {
        super.notifyNormalStatus(statusNum, totalChunks);
    }

    @Override
    public ProfilerShared getProfilerShared() {
        return super.getProfilerShared();
    }

    @Override
    public ProfilerInfo getProfilerInfo() {
        return super.getProfilerInfo();
    }

}
