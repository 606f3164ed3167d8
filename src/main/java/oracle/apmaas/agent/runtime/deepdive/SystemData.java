/*
 * Reads process-wide figures from the platform management beans: accumulated GC time and count,
 * process CPU time, processor count and heap use. Most readers catch exceptions and return -1 so
 * callers can tell a failure from a zero reading, while getGcCount, getGcTime and getNumberOfCpus
 * let exceptions propagate. The collector calls getGcCount and getGcTime before and after taking
 * thread stacks and subtracts the two readings to find GCs that ran during a sample.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.instrumentation.Trace;

/*
 * This class is used to get system related statistics such as GC overhead, 
 * process CPU data.
 * 
 */
public class SystemData
{
	private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
	
	/**
	 * Fetched once at class load and reused by getUsedMemoryPercent.
	 */
	private static final MemoryMXBean MEMORY_MXBEAN = ManagementFactory.getMemoryMXBean();

	private static final String PROCESS_CPU_TIME = "ProcessCpuTime";

	/**
	 * Get accumulated time spent in GC activities
	 * @return Accumulated time spent in GC activities
	 */
	public static long getGcOverhead()
	{
		try
		{
			List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
			long timeMillis = 0;

			for (GarbageCollectorMXBean gcBean : gcBeans)
			{
				// Collectors report -1 when the time is undefined, so only positive times are
				// added.
				if (gcBean.getCollectionTime() > 0)
				{
					timeMillis += gcBean.getCollectionTime();
				}
			}

			return timeMillis;
		}
		catch (Exception e)
		{
			_logger.log(Level.WARNING, "Failed to get garbage collection time for deep-dive purpose. Some of the reported instances might lack gc overhead impact information", e);
		}

		return -1;
	}

	//Getting the CPU time of current process
	public static Long getProcessCpu()
	{
		Long cpuTime = 0L;
		try
		{
			MBeanServer mbServer = java.lang.management.ManagementFactory.getPlatformMBeanServer();
			ObjectName osObjectName = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
			// getAttribute returns Object, so the cast expects a Long; a null reading falls
			// through to -1L.
			cpuTime = (Long) mbServer.getAttribute(osObjectName, PROCESS_CPU_TIME);

			if (cpuTime != null)
			{
				return cpuTime;
			}
		}
		catch (Exception e)
		{
			_logger.log(Level.WARNING, "Failed to get process CPU time. Some of the reported data might lack cpu impact information", e);
		}

		return -1L;
	}

	/*
	 * Get number of CPU cores available 
	 */
	public static int getNumberOfCpus()
	{
		OperatingSystemMXBean op = ManagementFactory.getOperatingSystemMXBean();
		return op.getAvailableProcessors();
	}

	// Getting the used heap memory as percentage of the maximum heap
	public static Double getUsedMemoryPercent()
	{
		try
		{
			MemoryUsage heapMU = MEMORY_MXBEAN.getHeapMemoryUsage();
			// Max is -1 when undefined; with 256 MB used and a 1024 MB max the result is 25.0,
			// while use at or above max returns -1.0.
			if (heapMU.getMax() > 0)
			{
				long max = heapMU.getMax();
				long used = heapMU.getUsed();
				if (max > 0 && used > 0 && max > used)
				{
					return (used * 100.0) / max;
				}
			}
		}
		catch (Exception e)
		{
			_logger.log(Level.WARNING, "Failed to get process Memory data. Some of the reported data might lack memory impact information", e);

		}
		return -1.0;
	}

	public static long getGcCount()
	{
		List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
		long count = 0;
		for (GarbageCollectorMXBean gcBean : gcMXBeans)
		{
			// Summed over every collector; only the difference between two calls matters to the
			// collector.
			count+=gcBean.getCollectionCount();
		}
		return count;
	}

	public static long getGcTime()
	{
		List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
		long time = 0;
		for (GarbageCollectorMXBean gcBean : gcMXBeans)
		{
			time+=gcBean.getCollectionTime();
		}
		return time;
	}

}
