package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * The "MetricCollector" configuration. Each value is null when not configured (the collector's default applies).
 */
public interface IMetricCollectorSettings extends IConfiguration
{
    /** @return whether metric objects are also published as platform MBeans */
    Boolean getEnableJmx();

    /** @return collection period in ms of the metrics that have no period of their own */
    Integer getCollectionInterval();

    /** @return identities of the metrics not to collect (e.g. "Jvm.GC") */
    List<String> getDisabledMetrics();
}
