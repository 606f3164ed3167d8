package oracle.apmaas.agent.runtime.metric.collector.appserver;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.DataSourceMetric;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.DataSourceMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.DataSourceMetricMXBean;
import oracle.apmaas.common.agentToEngine.metrics.ConnectionPoolMetric;
import oracle.apmaas.common.agentToEngine.metrics.ConnectionPoolMetricSet;

/**
 * App Server Connection pool metric source
 */
@MetricObject(type="appserver")
public class ConnectionPoolMetricListener implements ScheduledMetricListener
{
  
  @Override
  public void setActive(boolean active)
  {
    
  }

  @Override
  public Class getMetricType()
  {
    return ConnectionPoolMetric.class;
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
  public ConnectionPoolMetric[] getMetric(String identity)
  {
    List<ConnectionPoolMetric> result=new ArrayList<>();
    
    SingletonManager.PerInstanceCache agentInstanceCache = SingletonManager.getInstanceCache();
    if (agentInstanceCache == null)
      return null;
    
    // A new DataSourceMetricListener is created on every call, so nothing is cached between
    // collections.
    DataSourceMetric dsMetric = new DataSourceMetricListener().getMetric(identity);
    
    // Null is returned when either the cache or the data source metric is missing; if no data
    // source matches an entity, the result is an empty array instead.
    if (dsMetric == null)
      return null;
    
    for (DataSourceMetricMXBean.Usage usage : dsMetric.getDataSources())
      {
        // Data sources whose module id has no entity key are skipped without a trace.
        SingletonManager.PerInstanceCache.EntityKey entityKey  = agentInstanceCache.entityKeyMap.get(usage.getModuleId());
        if (entityKey == null)
          continue;
        
        ConnectionPoolMetric cpMetric = new ConnectionPoolMetric();
        
        cpMetric.setVersionKey(entityKey.versionKey.getRepositoryId());       
        cpMetric.setActiveConnection(usage.getActiveConnectionsCurrentCount());
        cpMetric.setLeakedConnection(usage.getLeakedConnectionCount());
        cpMetric.setAvailableConnection(usage.getNumAvailable());
        cpMetric.setConnectionDelay(usage.getConnectionDelayTime());
        
        result.add(cpMetric);
      }
    
    return result.toArray(new ConnectionPoolMetric[result.size()]);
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
    ConnectionPoolMetricSet result = new ConnectionPoolMetricSet();
    result.setMetricEpoch(System.currentTimeMillis());
    List<ConnectionPoolMetric> list = new ArrayList<>();
    for(Object o : metrics)
      {
        // Accepts both the arrays returned by getMetric and single metrics, flattening them into
        // one list; any other type is ignored.
        if(o instanceof ConnectionPoolMetric[])
          {
            for(ConnectionPoolMetric m : (ConnectionPoolMetric[])o)
              {
                list.add(m);
              }
          }
        else if(o instanceof ConnectionPoolMetric)
          {
            list.add((ConnectionPoolMetric)o);
          }
      }
    result.setMetricSet(list);
    return result;
  }
}
