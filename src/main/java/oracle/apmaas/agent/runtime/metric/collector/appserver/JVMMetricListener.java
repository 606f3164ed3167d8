/*
 * Builds one JVMMetric per call from the platform MXBeans: heap and non-heap memory,
 * garbage-collection counts and times, and process CPU time. The GC and CPU figures are deltas.
 * Each call subtracts the cumulative totals saved in lastOverall by the previous call, then
 * replaces them with the current totals. Because of this, the first call reports -1 for every
 * delta. getMetricSet wraps the collected JVMMetric objects in a JVMMetricSet stamped with the
 * current time.
 */
package oracle.apmaas.agent.runtime.metric.collector.appserver;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.metrics.JVMMetric;
import oracle.apmaas.common.agentToEngine.metrics.JVMMetricSet;

/**
 * App Server JVM metric source
 */
@MetricObject(type="appserver")
public class JVMMetricListener implements ScheduledMetricListener
{
  /**
   * MXBean handles and the OS object name are looked up once, when the class loads, and are shared
   * by all instances.
   */
  static final ObjectName OS_OBJECTNAME = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
  static final MemoryMXBean MEMORY_MXBEAN = ManagementFactory.getMemoryMXBean();
  static final MBeanServer MB_SERVER = MBeanHelper.getPlatformMBeanServer();
  static final List<GarbageCollectorMXBean> GC_MXBEANS = ManagementFactory.getGarbageCollectorMXBeans();
  /**
   * Holds cumulative totals from the previous call, not deltas. It stays null until a call gets
   * past the instance-cache check.
   */
  JVMMetric lastOverall = null;
  
  @Override
  public void setActive(boolean active)
  {
    
  }

  @Override
  public Class getMetricType()
  {
    return JVMMetric.class;
  }

  @Override
  public int getCollectionInterval()
  {
    return 0;
  }


  /**
   * Collector method to extract the metric data. When the metric object 
   * looks like an array, the listener responsible for looking up the 
   * metric data is expected to return the array object. 
   * 
   *
   * @param  identity             the metric identity
   * @return Object               the metric data (scalar or array)
   */
  @Override
  public JVMMetric getMetric(String identity)
  {
    JVMMetric result = new JVMMetric();
    SingletonManager.PerInstanceCache agentInstanceCache = SingletonManager.getInstanceCache();
    // Returning here leaves lastOverall untouched, so the next successful call still measures
    // against the older baseline.
    if (agentInstanceCache == null)
      return null;
    
    result.setVersionKey(agentInstanceCache.jvmVersionKey.getRepositoryId());       
    result.setAppServerVersionKey(agentInstanceCache.asVersionKey.getRepositoryId());



    MemoryUsage heapMU = MEMORY_MXBEAN.getHeapMemoryUsage();
    
    result.setHeapMemoryInitialSize(heapMU.getInit());
    result.setHeapMemoryCommittedSize(heapMU.getCommitted());
    result.setHeapMemoryUsedSize(heapMU.getUsed());
    result.setHeapMemoryMaxSize(heapMU.getMax());
    
    MemoryUsage nonHeapMU = MEMORY_MXBEAN.getNonHeapMemoryUsage();
    result.setNonHeapMemoryInitialSize(nonHeapMU.getInit());
    result.setNonHeapMemoryCommittedSize(nonHeapMU.getCommitted());
    result.setNonHeapMemoryUsedSize(nonHeapMU.getUsed());
    result.setNonHeapMemoryMaxSize(nonHeapMU.getMax());
    
    
    // A value of -1 means no collector has been assigned to that generation.
    int totalOldGcCount = -1;
    long totalOldGcTime = -1;
    int totalYoungGcCount = -1;
    long totalYoungGcTime = -1;
    // At most two collectors are read. With only one, the old-generation values stay -1. With
    // none, every total stays -1.
    int gcMXBeanCount = Math.min(GC_MXBEANS.size(), 2);

    // the collector with the higher collection count is taken as the young generation
    for(int i = 0; i < gcMXBeanCount; i++)
      {
        GarbageCollectorMXBean gcMXBean = GC_MXBEANS.get(i);
        // Example: if the first collector has a count of 10 and the second has 50, the first
        // becomes young, then the second moves it to old. The result is young=50 and old=10. If
        // the second had a count of 5 instead, it would become old directly. The cast to int
        // truncates the long count.
        if(totalYoungGcCount == -1)
          {
            totalYoungGcCount = (int)gcMXBean.getCollectionCount();
            totalYoungGcTime = gcMXBean.getCollectionTime();
          }
        else if(gcMXBean.getCollectionCount() < totalYoungGcCount)
          {
            totalOldGcCount = (int)gcMXBean.getCollectionCount();
            totalOldGcTime = gcMXBean.getCollectionTime();
          }
        else
          {
            totalOldGcCount = totalYoungGcCount;
            totalOldGcTime = totalYoungGcTime;
            totalYoungGcCount = (int)gcMXBean.getCollectionCount();
            totalYoungGcTime = gcMXBean.getCollectionTime();
          }
      }

    // With a single collector the total is just the young values, which avoids adding -1.
    int totalGcCount = totalOldGcCount == -1 ? totalYoungGcCount : totalOldGcCount + totalYoungGcCount;
    long totalGcTime = totalOldGcTime == -1 ? totalYoungGcTime : totalOldGcTime + totalYoungGcTime;

    // Example: a previous total of 40 collections and a current total of 45 gives 5.
    result.setGarbageCollectionCount(lastOverall == null ? -1 : totalGcCount - lastOverall.getGarbageCollectionCount());
    result.setGarbageCollectionTime(lastOverall == null ? -1 : totalGcTime - lastOverall.getGarbageCollectionTime());

    result.setGarbageCollectionGen1Count(lastOverall == null ? -1 : totalYoungGcCount - lastOverall.getGarbageCollectionGen1Count());
    result.setGarbageCollectionGen1Time(lastOverall == null ? -1 : totalYoungGcTime - lastOverall.getGarbageCollectionGen1Time());

    // The gen2 delta stays -1 while no old collector exists, even after the first call.
    result.setGarbageCollectionGen2Count(lastOverall == null || totalOldGcCount == -1 ? -1 : totalOldGcCount - lastOverall.getGarbageCollectionGen2Count());
    result.setGarbageCollectionGen2Time(lastOverall == null || totalOldGcTime == -1 ? -1 : totalOldGcTime - lastOverall.getGarbageCollectionGen2Time());

    // ProcessCpuTime is in nanoseconds. If the attribute cannot be read, cpuTime remains 0.
    long cpuTime=0;
    try{
      cpuTime = (Long)MB_SERVER.getAttribute(OS_OBJECTNAME, "ProcessCpuTime"); //nsecs
    } catch(Exception e){}
    
    result.setCpuTime(lastOverall == null ? -1 :  cpuTime - lastOverall.getCpuTime()); //this is a diff
    // The CPU delta is converted to milliseconds to match the GC times. The check on the previous
    // line ensures that divisor is at least 1. Example: 50 ms of GC over a CPU delta of
    // 500,000,000 ns (500 ms) gives 100*50/500 = 10 percent, using integer division.
    if(result.getCpuTime() >= 1000000)
      {
        result.setGarbageCollectionPercentTime(100 * result.getGarbageCollectionTime() / (result.getCpuTime() / 1000000));
        result.setGarbageCollectionGen1PercentTime(100 * result.getGarbageCollectionGen1Time() / (result.getCpuTime() / 1000000));
        result.setGarbageCollectionGen2PercentTime(100 * result.getGarbageCollectionGen2Time() / (result.getCpuTime() / 1000000));
      }
    // The new baseline is written while holding this listener's lock.
    synchronized(this)
      {
        if(lastOverall == null)
          {
            lastOverall = new JVMMetric();
          }
        lastOverall.setGarbageCollectionTime(totalGcTime);
        lastOverall.setGarbageCollectionCount(totalGcCount);

        lastOverall.setGarbageCollectionGen1Count(totalYoungGcCount);
        lastOverall.setGarbageCollectionGen1Time(totalYoungGcTime);

        // A missing old collector is stored as 0 rather than -1. If one appears later, its first
        // delta is then its whole count.
        lastOverall.setGarbageCollectionGen2Count(totalOldGcCount == -1 ? 0 : totalOldGcCount);
        lastOverall.setGarbageCollectionGen2Time(totalOldGcTime == -1 ? 0 : totalOldGcTime);
        lastOverall.setCpuTime(cpuTime);
      }
    
    return result;
  }

  /**
   * Method to process the metric data object extracted by the collector method.
   * 
   * Extract and organize the metric objects into proper message structure. 
   * The metric data is an object extracted from the metric provider. 
   *
   * @param  identity             the metric identity
   * @param  metrics              the metric objects  extracted by the collector method
   * 
   * @return Object               the organized metric set object
   */
  @Override
  public Object getMetricSet(String identity, Object... metrics)
  {
    // Arguments that are not JVMMetric, including nulls, are skipped. The epoch records when the
    // set was built, not when the metrics were collected.
    JVMMetricSet result = new JVMMetricSet();
    result.setMetricEpoch(System.currentTimeMillis());
    List<JVMMetric> list = new ArrayList<>();
    for(Object o : metrics)
      {
        if(o instanceof JVMMetric)
          {
            list.add((JVMMetric)o);
          }
      }

    result.setMetricSet(list);
    return result;
  }
}
