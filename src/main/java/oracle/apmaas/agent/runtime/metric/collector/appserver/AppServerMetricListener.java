package oracle.apmaas.agent.runtime.metric.collector.appserver;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.metrics.AppServerMetric;
import oracle.apmaas.common.agentToEngine.metrics.AppServerMetricSet;

/**
 * App Server metric source
 */
@MetricObject(type="appserver")
public class AppServerMetricListener implements ScheduledMetricListener
{

  @Override
  public void setActive(boolean active)
  {
    
  }

  @Override
  public Class getMetricType()
  {
    return AppServerMetric.class;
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
  public AppServerMetric getMetric(String identity)
  {
    // Returns null, not an empty metric, while the instance cache is not yet available.
    AppServerMetric result = new AppServerMetric();
    SingletonManager.PerInstanceCache agentInstanceCache = SingletonManager.getInstanceCache();
    if (agentInstanceCache == null)
      return null;
    
    result.setVersionKey(agentInstanceCache.asVersionKey.getRepositoryId());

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
    // The epoch is the time the set is assembled, not the time each metric was read.
    AppServerMetricSet result = new AppServerMetricSet();
    result.setMetricEpoch(System.currentTimeMillis());
    List<AppServerMetric> list = new ArrayList<>();
    // Entries that are not AppServerMetric, nulls included, are dropped; no arguments give an
    // empty list.
    for(Object o : metrics)
      {
        if(o instanceof AppServerMetric)
          {
            list.add((AppServerMetric)o);
          }
      }

    result.setMetricSet(list);
    return result;
  }
}
