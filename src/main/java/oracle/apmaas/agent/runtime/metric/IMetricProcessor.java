/*
 * Contract for a metric processor: start and stop it, feed request-type and link metrics, and
 * register listeners notified each interval.
 */
package oracle.apmaas.agent.runtime.metric;

import oracle.apmaas.common.agentToEngine.metrics.MetricInfo;

public interface IMetricProcessor {
    public void initialize();
    public void shutdown();
    public void updateRequestTypeMetric(MetricInfo requestTypeMetric);
    public void updateLinkMetric(MetricInfo linkTypeMetric);
    public void registerEpochListener(IEpochListener epochListener);
}
