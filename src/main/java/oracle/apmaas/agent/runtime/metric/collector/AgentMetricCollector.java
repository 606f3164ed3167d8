package oracle.apmaas.agent.runtime.metric.collector;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.appserver.AppServerMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.appserver.ConnectionPoolMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.appserver.HostMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.appserver.JVMMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.appserver.ThreadPoolMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.internal.InstrumentationMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.internal.MapMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.internal.ObjectSizeMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.GcMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.JvmInfoListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.MemoryMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.OsInfoListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.SystemMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.ThreadMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.supportability.ActionDiagnosticListener;
import oracle.apmaas.agent.runtime.metric.collector.supportability.MetricGroupListener;
import oracle.apmaas.agent.runtime.metric.collector.supportability.StatusMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.DataSourceMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.HealthMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.ServerChannelMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.WeblogicInfoListener;

/**
 * Static helpers that attach one listener to each metric group identity of a category, so callers
 * can choose which categories to register.
 */
public class AgentMetricCollector {
  
  
  /**
   * Delegates to the shared MetricCollector singleton; this class keeps no collector of its own.
   */
  public static MetricCollector getSingleton()
  {
    return MetricCollector.getSingleton();
  }
  
  /**
   * Registers the application metrics. 
   * Hook up metric group AppServer.JVM with JVMMetricListener. 
   * Hook up metric group AppServer.Host with HostMetricListener. 
   * Hook up metric group AppServer.AppServer with AppServerMetricListener. 
   * Hook up metric group AppServer.ThreadPool with ThreadPoolMetricListener. 
   * Hook up metric group AppServer.ConnectionPool with ConnectionPoolMetricListener. 
   * 
   * @param  metricCollector                  the metric collector object
   */
  public static void registerAppServer(MetricCollector metricCollector)
  {
    metricCollector.register(
        MetricNames.AppServer.JVM.getIdentity(), 
        new JVMMetricListener());
    metricCollector.register(
        MetricNames.AppServer.Host.getIdentity(), 
        new HostMetricListener());
    metricCollector.register(
        MetricNames.AppServer.AppServer.getIdentity(), 
        new AppServerMetricListener());
    metricCollector.register(
        MetricNames.AppServer.ThreadPool.getIdentity(), 
        new ThreadPoolMetricListener());
    metricCollector.register(
        MetricNames.AppServer.ConnectionPool.getIdentity(), 
        new ConnectionPoolMetricListener());
  }
  
  /**
   * Registers the JVM metrics. 
   * Hook up metric group Info.JVM with JvmInfoListener. 
   * Hook up metric group Info.OS with OsInfoListener. 
   * Hook up metric group Jvm.System with SystemMetricListener. 
   * Hook up metric group Jvm.Memory with MemoryMetricListener. 
   * Hook up metric group Jvm.Threads with ThreadMetricListener. 
   * Hook up metric group Jvm.GC with GcMetricListener. 
   * 
   * @param  metricCollector                  the metric collector object
   */
  public static void registerJvm(MetricCollector metricCollector)
  {
    metricCollector.register(
        MetricNames.Info.JVM.getIdentity(), 
        new JvmInfoListener());
    metricCollector.register(
        MetricNames.Info.OS.getIdentity(), 
        new OsInfoListener());
    metricCollector.register(
        MetricNames.Jvm.System.getIdentity(), 
        new SystemMetricListener());
    metricCollector.register(
        MetricNames.Jvm.Memory.getIdentity(), 
        new MemoryMetricListener());
    metricCollector.register(
        MetricNames.Jvm.Threads.getIdentity(), 
        new ThreadMetricListener());
    metricCollector.register(
        MetricNames.Jvm.GC.getIdentity(), 
        new GcMetricListener());
  }

  /**
   * Registers the metric group Info.Weblogic with WeblogicInfoListener
   * Registers the metric group Weblogic.Health with HealthMetricListener
   * Registers the metric group Weblogic.ThreadPool with the weblogic ThreadPoolMetricListener
   * Registers the metric group Weblogic.ServerChannel with ServerChannelMetricListener
   * Registers the metric group Weblogic.DataSource with DataSourceMetricListener 
   * 
   * @param  metricCollector             the metric collector object
   */
  public static void registerWeblogic(MetricCollector metricCollector)
  {
    metricCollector.register(
        MetricNames.Info.Weblogic.getIdentity(), 
        new WeblogicInfoListener());
    metricCollector.register(
        MetricNames.Weblogic.Health.getIdentity(), 
        new HealthMetricListener());    
    // The class is written out in full because the appserver ThreadPoolMetricListener is imported
    // under the same simple name; the import would resolve to the wrong listener.
    metricCollector.register(
        MetricNames.Weblogic.ThreadPool.getIdentity(), 
        new oracle.apmaas.agent.runtime.metric.collector.weblogic.ThreadPoolMetricListener());
    metricCollector.register(
        MetricNames.Weblogic.ServerChannel.getIdentity(), 
        new ServerChannelMetricListener());
    metricCollector.register(
        MetricNames.Weblogic.DataSource.getIdentity(), 
        new DataSourceMetricListener());
  }  
  
  /**
   * Invoke to register the internal metric groups. 
   * 
   * @param  metricCollector             the metric collector object
   */
  public static void registerInternal(MetricCollector metricCollector)
  {
    // One MapMetricListener instance is shared by the three Map_* groups below, so whatever state
    // it keeps is common to all three; each call receives the group identity, which is how they
    // can be told apart.
    MapMetricListener mapMetricListener = new MapMetricListener();
    
    // Only the map groups share an instance; every other internal group gets its own listener.
    metricCollector.register(
        MetricNames.Internal.ActionInstrumentation.getIdentity(), 
        new InstrumentationMetricListener());
    metricCollector.register(
        MetricNames.Internal.Map_MetricProcessor_Link.getIdentity(), 
        mapMetricListener);
    metricCollector.register(
        MetricNames.Internal.Map_MetricProcessor_RequestType.getIdentity(), 
        mapMetricListener);
    metricCollector.register(
        MetricNames.Internal.Map_SamplingProcessor_RequestSamples.getIdentity(), 
        mapMetricListener);
    metricCollector.register(
        MetricNames.Internal.ObjectSize.getIdentity(), 
        new ObjectSizeMetricListener());
    // OutOfBandThreadMetricListener and SenderMetricListener come from the agtutil package, not
    // from this runtime package.
    metricCollector.register(
        MetricNames.Internal.OutOfBandThread.getIdentity(), 
        new OutOfBandThreadMetricListener());
    metricCollector.register(
        MetricNames.Internal.Sender.getIdentity(), 
        new SenderMetricListener());
  }
  
  /**
   * Invoke to register the (internal) supportability metric groups, 
   * ex. agent status. 
   * 
   * @param  metricCollector             the metric collector object
   */
  public static void registerSupport(MetricCollector metricCollector)
  {
    metricCollector.register(
        MetricNames.Support.AgentStatus.getIdentity(), 
        new StatusMetricListener());
    metricCollector.register(
        MetricNames.Support.EMStatus.getIdentity(), 
        new MetricGroupListener());
    metricCollector.register(
        MetricNames.Support.ActionDiagnostic.getIdentity(), 
        new ActionDiagnosticListener());
  }
}
