package oracle.apmaas.agent.runtime.instances;

import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.ThreadData;

/**
 * Measures a thread's CPU use, memory allocation and blocked time over a span. initialize records
 * baseline readings and computeThreadResources stores the growth since then in the public fields.
 * Both do nothing while deepdive is disabled, so initialize must run with it enabled for the
 * deltas to be meaningful.
 */
public class ThreadDeepdiveData {

    /**
     * Stays -1 until initialize runs with deepdive enabled.
     */
    private long m_initialCpuConsumed = -1;
    private long m_initialMemoryAllocated = -1;
    private long m_initialBlockedTime = -1;
    private long m_threadId;
    public long m_cpuConsumed;
    public long m_memoryAllocated;
    public long m_blockedTime;

    public ThreadDeepdiveData(long threadId) {
        m_threadId = threadId;
    }

    public void initialize() {
        if (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled()) {
            m_initialCpuConsumed = ThreadData.getThreadCpuConsumption(m_threadId);
            m_initialMemoryAllocated = ThreadData.getThreadMemoryAllocation(m_threadId);
            m_initialBlockedTime = ThreadData.getThreadBlockedTime(m_threadId);
        }
    }

    public void computeThreadResources() {
        if (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled()) {
            // Each delta is the current reading minus the baseline; for example, 500 now against
            // 200 at initialize gives 300.
            m_cpuConsumed = ThreadData.getThreadCpuConsumption(m_threadId) - m_initialCpuConsumed;
            m_memoryAllocated = ThreadData.getThreadMemoryAllocation(m_threadId) - m_initialMemoryAllocated;
            m_blockedTime = ThreadData.getThreadBlockedTime(m_threadId) - m_initialBlockedTime;
        }
    }
}
