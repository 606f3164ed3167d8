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

public class AgentMetricCollector {
  
  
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
   * @param  MetricCollector                  the metric collector object
   */
  public static void registerAppServer(MetricCollector MetricCollector)
  {
    MetricCollector.register(
        MetricNames.AppServer.JVM.getIdentity(), 
        new JVMMetricListener());
    MetricCollector.register(
        MetricNames.AppServer.Host.getIdentity(), 
        new HostMetricListener());
    MetricCollector.register(
        MetricNames.AppServer.AppServer.getIdentity(), 
        new AppServerMetricListener());
    MetricCollector.register(
        MetricNames.AppServer.ThreadPool.getIdentity(), 
        new ThreadPoolMetricListener());
    MetricCollector.register(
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
   * @param  MetricCollector                  the metric collector object
   */
  public static void registerJvm(MetricCollector MetricCollector)
  {
    MetricCollector.register(
        MetricNames.Info.JVM.getIdentity(), 
        new JvmInfoListener());
    MetricCollector.register(
        MetricNames.Info.OS.getIdentity(), 
        new OsInfoListener());
    MetricCollector.register(
        MetricNames.Jvm.System.getIdentity(), 
        new SystemMetricListener());
    MetricCollector.register(
        MetricNames.Jvm.Memory.getIdentity(), 
        new MemoryMetricListener());
    MetricCollector.register(
        MetricNames.Jvm.Threads.getIdentity(), 
        new ThreadMetricListener());
    MetricCollector.register(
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
   * @param  MetricCollector             the metric collector object
   */
  public static void registerWeblogic(MetricCollector MetricCollector)
  {
    MetricCollector.register(
        MetricNames.Info.Weblogic.getIdentity(), 
        new WeblogicInfoListener());
    MetricCollector.register(
        MetricNames.Weblogic.Health.getIdentity(), 
        new HealthMetricListener());    
    MetricCollector.register(
        MetricNames.Weblogic.ThreadPool.getIdentity(), 
        new oracle.apmaas.agent.runtime.metric.collector.weblogic.ThreadPoolMetricListener());
    MetricCollector.register(
        MetricNames.Weblogic.ServerChannel.getIdentity(), 
        new ServerChannelMetricListener());
    MetricCollector.register(
        MetricNames.Weblogic.DataSource.getIdentity(), 
        new DataSourceMetricListener());
  }  
  
  /**
   * Invoke to register the internal metric groups. 
   * 
   * @param  MetricCollector             the metric collector object
   */
  public static void registerInternal(MetricCollector MetricCollector)
  {
    MapMetricListener MapMetricListener = new MapMetricListener();
    
    MetricCollector.register(
        MetricNames.Internal.ActionInstrumentation.getIdentity(), 
        new InstrumentationMetricListener());
    MetricCollector.register(
        MetricNames.Internal.Map_MetricProcessor_Link.getIdentity(), 
        MapMetricListener);
    MetricCollector.register(
        MetricNames.Internal.Map_MetricProcessor_RequestType.getIdentity(), 
        MapMetricListener);
    MetricCollector.register(
        MetricNames.Internal.Map_SamplingProcessor_RequestSamples.getIdentity(), 
        MapMetricListener);
    MetricCollector.register(
        MetricNames.Internal.ObjectSize.getIdentity(), 
        new ObjectSizeMetricListener());
    MetricCollector.register(
        MetricNames.Internal.OutOfBandThread.getIdentity(), 
        new OutOfBandThreadMetricListener());
    MetricCollector.register(
        MetricNames.Internal.Sender.getIdentity(), 
        new SenderMetricListener());
  }
  
  /**
   * Invoke to register the (internal) supportability metric groups, 
   * ex. agent status. 
   * 
   * @param  MetricCollector             the metric collector object
   */
  public static void registerSupport(MetricCollector MetricCollector)
  {
    MetricCollector.register(
        MetricNames.Support.AgentStatus.getIdentity(), 
        new StatusMetricListener());
    MetricCollector.register(
        MetricNames.Support.EMStatus.getIdentity(), 
        new MetricGroupListener());
    MetricCollector.register(
        MetricNames.Support.ActionDiagnostic.getIdentity(), 
        new ActionDiagnosticListener());
  }
}
