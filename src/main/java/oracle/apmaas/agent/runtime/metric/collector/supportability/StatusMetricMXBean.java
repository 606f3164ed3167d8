/*
 * Read-only view of one StatusMetric snapshot, implemented by StatusMetric through getters that
 * return the fields StatusMetricListener set. Counts are per report interval: getByteSent and
 * getDataServiceConnectCount return deltas since the previous report, while the queue and
 * call-tree getters give sizes at report time. The three message getters return the snapshot's own
 * lists.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.List;

import oracle.apmaas.agent.agtutil.trace.TraceMetric;

public abstract interface StatusMetricMXBean {

    String getAgentId();

    long getTimestamp();

    String getTraceLevel();

    int getObservationStartCount();

    int getObservationFailureCount();

    int getApplicationFailureCount();

    int getInfoCount();

    int getWarningCount();

    int getErrorCount();

    int getTraceCount();

    int getTransportCount();

    long getDataServiceConnectCount();

    long getByteSent();

    int getTransportMTMCount();

    int getCreatedLinkMetricCount();

    int getCreatedRequestMetricCount();

    int getCreatedInstanceCount();

    List<TraceMetric.LogMessage> getInfoMessages();

    List<TraceMetric.LogMessage> getWarningMessages();

    List<TraceMetric.LogMessage> getErrorMessages();

    int getLinkQueueSize();

    int getReqTypeQueueSize();

    int getSampleQueueSize();

    int getSenderQueueSize();

    int getCallTreeNodes();

    int getCallDepthTree();

    int getConcurrentCallTree();

    int getBrowserRequestProcessedCount();

    int getBrowserInjectedCount();

    int getBrowserExcludedDueConfigCount();

    int getBrowserExcludedNoneHtmlCount();

    int getBrowserExcludedDueResetCount();

    int getBrowserFailureCount();

    int getSqlIdCalculationCount();

}
