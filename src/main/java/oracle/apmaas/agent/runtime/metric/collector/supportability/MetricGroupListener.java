/*
 * Samples the agent's own transport and startup counters on a configurable schedule and, when
 * asked for a set, packages a sample as metric groups tagged with the managed entity id. getMetric
 * reads counters from the sender held by SingletonManager, plus the request-type total from
 * ObservationMetricCollector, into a new MetricGroupMetric. getMetricSet takes exactly one such
 * sample and converts it through MetricGroupMetric.getMetricGroupSet, but only when the sender is
 * present and reports a non-empty managed entity id.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.runtime.AgentStartup;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.metric.collector.supportability.em.MetricGroupSet;
import oracle.apmaas.agent.runtime.transport.AgentSender;
import oracle.apmaas.agent.runtime.transport.BaseSender;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Agent Self Monitoring Metrics The metrics are calculated as needed
 *
 */
@MetricObject(type = "support")
public class MetricGroupListener implements ScheduledMetricListener
{

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.METRIC);

    /**
     * Reporting period in seconds, dynamically updatable and read on each getCollectionInterval
     * call.
     */
    private static DynamicPropertyInt s_reportingRate = new DynamicPropertyInt("oracle.apmaas.agent.status.em.report.frequencyRateInSec", 600);

    /**
     * This listener keeps no activation state and ignores the flag.
     */
    public void setActive(boolean active)
    {
        return;
    }

    public Class getMetricType()
    {
        return MetricGroupMetric.class;
    }

    public int getCollectionInterval()
    {
        // Converts seconds to milliseconds: the default 600 gives 600000.
        return s_reportingRate.value * 1000;
    }

    public Object getMetricSet(String identity, java.lang.Object... metrics)
    {
        MetricGroupSet set = null;
        // Any other argument count, including null or an empty array, yields null without logging.
        if (metrics != null && metrics.length == 1)
        {
            MetricGroupMetric mgm = (MetricGroupMetric) metrics[0];
            AgentSender as = SingletonManager.getSender();
            if (as != null)
            {
                String meId = as.getManagedEntityProvider().getMEId();
                // Without a managed entity id the groups cannot be tagged, so the sample is
                // dropped with a warning.
                if (StringUtil.isNotEmpty(meId))
                {
                    set = mgm.getMetricGroupSet(meId);
                }
                else
                {
                    s_logger.log(Level.WARNING,
                            "Skipping MetricGroup observations reporting to ODS as the managed entity Id (meId) value is unknown - you might check for agent registration key messages in the agent log");
                }
            }
        }
        // Null whenever any check above fails.
        return set;
    }

    @Override
    public Object getMetric(String identity)
    {
        // Each call builds a fresh snapshot of whatever the counters hold at that moment; no
        // subtraction from the previous sample is done here.
        MetricGroupMetric mgm = new MetricGroupMetric();

        BaseSender sender = SingletonManager.getSender();

        mgm.bytesSent = sender.getBytesSent();
        mgm.bytesReceived = sender.getBytesReceived();
        mgm.dataServiceConnects = sender.getDataServiceConnects();
        mgm.dataServiceErrors = sender.getDataServiceErrors();
        mgm.messageServiceConnects = sender.getMessageServiceConnects();
        mgm.messageServiceErrors = sender.getMessageServiceErrors();
        mgm.observationMetricsSent = sender.getObservationMetricsSent();
        mgm.observationDiscoverySent = sender.getObservationDiscoverySent();
        mgm.observationInstanceSent = sender.getObservationInstanceSent();
        // The only counter not taken from the sender.
        mgm.requestTypesTotal = ObservationMetricCollector.getRequestTypesTotal();
        mgm.discoveryNeededReceived = sender.getDiscoveryNeededReceived();
        mgm.configurationReceived = sender.getConfigurationReceived();
        mgm.agentStartupTime = AgentStartup.getAgentStartupTime();

        return mgm;
    }
}
