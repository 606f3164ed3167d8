/*
 * Starts the shared MetricCollector from the MetricCollector configuration whenever that
 * configuration is refreshed with a newer timestamp. The constructor subscribes this object to the
 * ConfigurationManager. Each accepted refresh reads the settings, converts them to a MetricConfig
 * and passes it to the singleton's startup. The volatile timestamp field is the only state kept
 * between callbacks.
 */
package oracle.apmaas.agent.runtime.metric.collector;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricConfig;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IMetricCollectorSettings;
import oracle.apmaas.common.utility.StringUtil;

public class MetricCollectorManager implements IRefreshConfigurationCallback
	{
		private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);
		private ConfigurationManager	m_configurationManager;
		/**
		 * Timestamp of the last configuration that was applied. It starts at 0, so the first
		 * refresh with a positive timestamp is always processed.
		 */
		private volatile long m_lastConfigTS;
		
		public MetricCollectorManager(ConfigurationManager configurationManager)
			{
				m_configurationManager = configurationManager;
				m_configurationManager.subscribe(ConfigurationTypeEnum.MetricCollector, this);
			}
		
		public void refreshedConfiguration(ConfigurationTypeEnum configType, long configTS) 
			{
				
				// Refreshes of other configuration types, or with a timestamp that is not newer,
				// are ignored. The timestamp is recorded only after startMetricCollector returns,
				// so if startup throws, a later refresh with the same timestamp is tried again.
				if(configTS > m_lastConfigTS && configType == ConfigurationTypeEnum.MetricCollector) 
					{
						s_logger.log(Level.INFO, ("Processing new MetricCollector configuration " + StringUtil.dateForTrace(configTS)));
						startMetricCollector();
						m_lastConfigTS = configTS;
					}
			}

		/**
		 * Nothing is stopped or reset here, so the collector keeps the configuration it was last
		 * started with.
		 */
		public void removedConfiguration(ConfigurationTypeEnum configType) 
			{
				
			}

		/**
		 * Every configuration is accepted; no check is made before a refresh is applied.
		 */
		public boolean validateConfiguration(ConfigurationTypeEnum configType, IConfiguration configuration) 
			{
				return true;
			}
		
		/**
		   * Initiates the object to fetch the metric metadata, the metric collection method, 
		   * units, etc. and the listeners that handles the metric collection. 
		   */
		  public void startMetricCollector()
		  {
		    // The cast expects the MetricCollector configuration to implement
		    // IMetricCollectorSettings; any other object causes a ClassCastException.
		    IMetricCollectorSettings setting = 
		        (IMetricCollectorSettings)m_configurationManager.getConfiguration(ConfigurationTypeEnum.MetricCollector);
		    MetricConfig collectorConfig = 
		        MetricUtils.ConfigHelper.convert(setting);
		    
		    MetricCollector.getSingleton().startup(collectorConfig);
		  }
}
