package oracle.apmaas.agent.runtime.metric.collector.appserver;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.metrics.HostMetric;
import oracle.apmaas.common.agentToEngine.metrics.HostMetricSet;

/**
 * Host metric source
 */
@MetricObject(type="appserver")
public class HostMetricListener implements ScheduledMetricListener
{
  
  @Override
  public void setActive(boolean active)
  {
    
  }

  @Override
  public Class getMetricType()
  {
    return HostMetric.class;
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
  public HostMetric getMetric(String identity)
  {
    HostMetric result = new HostMetric();
    SingletonManager.PerInstanceCache agentInstanceCache = SingletonManager.getInstanceCache();
    if (agentInstanceCache == null)
      return null;
    
    result.setVersionKey(agentInstanceCache.hostVersionKey.getRepositoryId());

    MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName osObjectName = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
    // A missing name is only logged at FINEST; the lookups below still run, and any exception they
    // throw is handled by their own catch.
    if(osObjectName == null)
      {
        Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST, "Unable to get OS mbean object name [name=java.lang:type=OperatingSystem]");
      }
    // Each attribute is read in its own try block so one failure does not lose the other; -1 marks
    // a value that could not be read.
    try
      {
        result.setCommittedVirtualMemory((Long)mbServer.getAttribute(
            osObjectName, 
            "CommittedVirtualMemorySize"));
      }
    catch(Exception ignore)
      {
        result.setCommittedVirtualMemory(-1L);
      }
    try
      {
        result.setTotalPhysicalMemory((Long)mbServer.getAttribute(
            osObjectName, 
            "TotalPhysicalMemorySize"));
      }
    catch(Exception ignore)
      {
        result.setTotalPhysicalMemory(-1L);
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
    HostMetricSet result = new HostMetricSet();
    result.setMetricEpoch(System.currentTimeMillis());
    List<HostMetric> list = new ArrayList<>();
    for(Object o : metrics)
      {
        if(o instanceof HostMetric)
          {
            list.add((HostMetric)o);
          }
      }

    result.setMetricSet(list);
    return result;
  }
}
