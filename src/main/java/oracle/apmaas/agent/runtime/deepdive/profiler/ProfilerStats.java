/*
 * Holds the baselines and accumulators the flusher uses for its reports: process CPU and GC
 * overhead at start, summed memory-usage percent with its collection count, and atomic totals of
 * allocation and CPU.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.deepdive.SystemData;

public class ProfilerStats {
	private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
	
	/**
	 * FlusherTask adds its own allocation and CPU totals here before printing the final report.
	 */
	volatile AtomicLong m_overallMemAllocationDone = new AtomicLong(0);
	volatile AtomicLong m_overallCpuConsumed = new AtomicLong(0);
	/**
	 * Divisor for m_systemMemoryUsedPercent. When it is zero, FlusherTask leaves the memory
	 * percent unset.
	 */
	volatile Double m_collectionCount = Double.valueOf(0.0);
	double m_threadCount = 0.0;
	Long m_systemCpuAtBeginning = Long.valueOf(0);
	Long m_gcOverheadAtBeginning= Long.valueOf(0);
	volatile Double m_systemMemoryUsedPercent = Double.valueOf(0.0);

	
	/**
	 * Captures the starting readings. While a baseline stays zero, FlusherTask skips the matching
	 * percentage, so this must run before chunks are sent for those figures to appear.
	 */
	void initialize(){
		m_systemCpuAtBeginning = SystemData.getProcessCpu();
		m_gcOverheadAtBeginning = SystemData.getGcOverhead();
		m_systemMemoryUsedPercent = SystemData.getUsedMemoryPercent();
	}
}
