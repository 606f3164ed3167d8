/*
 * Exposes the instrumentation agent's aggregated action usage as an internal metric. When JMX is
 * enabled in the collector config, it also mirrors each action's usage into its own MBean.
 * setActive toggles InternalInstrumentationMetricCollector.enableInstrumentationMetric, and
 * getMetric pulls the current aggregate from that same class, so both methods act on static state
 * held there rather than on this instance.
 */
package oracle.apmaas.agent.runtime.metric.collector.internal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MBeanManager;
import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetric;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;

/**
 * The aggregated metrics is the aggregated data of a set of instrumentation metrics in the same time period.
 */
@MetricObject(type="internal")
public class InstrumentationMetricListener implements ScheduledMetricListener, InternalMetricListener {
    
    private static final Logger LOGGER = Logger.getLogger(InstrumentationMetricListener.class.getCanonicalName());
    
    public InstrumentationMetricListener() {
    }

    @Override
    public void setActive(final boolean active) {
        //disable the flag only if the action diagnostic mode is off
        if(!active){
            if(InternalInstrumentationMetricCollector.actionDiagnosticMode == false){
                InternalInstrumentationMetricCollector.enableInstrumentationMetric = active;
            }
        }else{
            // Activation sets the flag without consulting actionDiagnosticMode.
            InternalInstrumentationMetricCollector.enableInstrumentationMetric = active;
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricType()
     */
    @Override
    public Class getMetricType() {
        return InternalInstrumentationMetric.class;
    }

	public int getCollectionInterval() {
		return 0;
	}

    @Override
    public Object getMetric(final String identity) {
        final InternalInstrumentationMetric metric = InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset();
        
        final boolean enableJMX = MetricCollector.getSingleton().getConfig().isEnableJmx();
        
        if (enableJMX){
        	// Each key of the usage map names one MBean: a key that is already registered only
        	// gets its usage updated, while a new key is registered under the object name built
        	// below and computed once right after registration.
        	for (final Map.Entry<String, InternalInstrumentationMetric.Usage> entry : metric.map.entrySet()){
        		if (MBeanManager.isRegistered(entry.getKey())){
        			MBeanManager.updateMetricMBean(entry.getKey(), entry.getValue());
        		}else{        			
        			try{
        				// For a key login the object name ends in name=login, with the key
        				// appended as it is.
        				final String name = "oracle.apmaas.agent.metric:type=internal,subtype=instrumentation_action,name=" + entry.getKey();
        				final ObjectName objName = MBeanHelper.getObjectName(name);
        				// A null ObjectName skips the entry silently; a failure during
        				// registration is logged, and the loop moves on to the remaining actions.
        				if (objName != null){
        					MBeanManager.registerMBean(entry.getKey(), objName, entry.getValue());
        				    MBeanManager.getMetricMBean(entry.getKey()).compute();
        				}
        				
        			}catch(final Exception e){
        				LOGGER.log(Level.WARNING, "Could not register mbean" + e.toString(), e);
        			}
        		}	
        	}
        }
        
        // The aggregate is returned whether or not JMX mirroring ran or any registration failed.
        return metric;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricSet(java.lang.String, java.lang.Object[])
     */
    @Override
    public Object getMetricSet(final String identity, final Object... metrics) {
        // Internal metric need not be aggregated to next level
        return null;
    }
}
