/*
 * Holds one agent status report: identity, time and trace level, per-interval counters for
 * observations, transports and browser injection, current queue and call-tree sizes, memory held
 * by metric classes, and the interval's info, warning and error log messages. StatusMetricListener
 * builds a new instance on each getAggregateMetricAndReset call and fills it from the collectors,
 * the sender and the memory manager. The instance it returns from initializeAggregateMetric is
 * used only to carry the sender's cumulative totals from one call to the next. The getters expose
 * the fields through StatusMetricMXBean.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricField;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.trace.TraceMetric;

@MetricObject(type="support")
public class StatusMetric implements AggregateMetric, StatusMetricMXBean {
	public String agentId;
	/**
	 * Wall-clock milliseconds at the moment the snapshot was built.
	 */
	public long timestamp;

	/**
	 * Name of the trace logger's level when the snapshot was built, such as INFO or FINE.
	 */
	public String traceLevel;

	/**
	 * Sum of all values in the observation detail map, so entries of 3 and 2 give 5; the per-entry
	 * breakdown is only written to the local log, not stored here.
	 */
	@MetricField(name="ObservationStartCount", aggregate=true)
	public int observationStartCount;

    @MetricField(name="ObservationFailureCount", aggregate=true)
    public int observationFailureCount;

    @MetricField(name="ApplicationFailureCount", aggregate=true)
    public int applicationFailureCount;

    @MetricField(name="CreatedRequestMetricCount", aggregate=true)
    public int createdRequestMetricCount;

    @MetricField(name="CreatedLinkMetricCount", aggregate=true)
    public int createdLinkMetricCount;

    @MetricField(name="CreatedInstanceCount", aggregate=true)
    public int createdInstanceCount;

    @MetricField(name="TransportCount", aggregate=true)
    public int transportCount;

    /**
     * Data service connects since the previous report: the sender's current total minus the
     * dataServiceConnectTotal stored on the aggregate.
     */
    @MetricField(name="DataServiceConnectCount")
    public long dataServiceConnectCount;

    /**
     * Bytes sent since the previous report, by the same delta scheme: a current total of 7048
     * against a stored 5000 gives 2048.
     */
    @MetricField(name="ByteSentInterval")
    public long byteSent;

    /**
     * Send time since the previous report; StatusMetricMXBean has no getter for it, so outside
     * this class it appears only as a per-connect average in the local log.
     */
    @MetricField(name="TimeSentInterval")
    public long timeSent;


    @MetricField(name="TransportMTMCount", aggregate=true)
    public int transportMTMCount;

	/**
	 * The queue and call-tree sizes below are copied as they stand in the observation array at
	 * report time, unlike the aggregate=true counts.
	 */
	@MetricField(name="LinkQueueSize")
	public int linkQueueSize;

	@MetricField(name="ReqTypeQueueSize")
	public int reqTypeQueueSize;

	@MetricField(name="SampleQueueSize")
	public int sampleQueueSize;

    @MetricField(name="SenderQueueSize")
    public int senderQueueSize;

    @MetricField(name="CallTreeNodes")
    public int callTreeNodes;

    @MetricField(name="CallDepthTree")
    public int callDepthTree;

    @MetricField(name="ConcurrentCallTree")
    public int concurrentCallTree;

    /**
     * Bytes the memory manager currently reports for request type metrics; the local log shows
     * this value divided by 1024.
     */
    @MetricField(name="RequestMetricMemory")
    public long rMetricMem;

    @MetricField(name="LinkMetricMemory")
    public long lMetricMem;

    @MetricField(name="OperationInvocationMemory")
    public long opInvMem;

    @MetricField(name="InstanceDeepdiveSnapshotMemory")
    public long insDeepdiveSnapshotMem;

    @MetricField(name="BrowserRequestProcessedCount", aggregate=true)
    public int browserRequestProcessedCount;

    @MetricField(name="BrowserInjectedCount", aggregate=true)
    public int browserInjectedCount;

    @MetricField(name="BrowserExcludedDueConfigCount", aggregate=true)
    public int browserExcludedDueConfigCount;

    /**
     * Filled from observation slot 16, while the config exclusion count comes from slot 17.
     */
    @MetricField(name="BrowserExcludedNoneHtmlCount", aggregate=true)
    public int browserExcludedNoneHtmlCount;

    @MetricField(name="BrowserExcludedDueResetCount", aggregate=true)
    public int browserExcludedDueResetCount;

    @MetricField(name="BrowserFailureCount", aggregate=true)
    public int browserFailureCount;


    /**
     * Filled from slot 20 of the observation counter array, the last slot the listener reads.
     */
    @MetricField(name="", aggregate=true)
    public int sqlIdCalculationCount;



	/**
	 * Log counts for the interval, copied from the TraceMetric that TraceMetricFormatter returns.
	 */
	@MetricField(name="InfoCount", aggregate=true)
	public int infoCount;

	@MetricField(name="WarningCount", aggregate=true)
	public int warningCount;

	@MetricField(name="ErrorCount", aggregate=true)
	public int errorCount;

	@MetricField(name="TraceCount", aggregate=true)
	public int traceCount;

    /**
     * Messages collected in the interval; each snapshot has its own lists, and the getters return
     * these same list objects.
     */
    public List<TraceMetric.LogMessage> infoMessages = new ArrayList<TraceMetric.LogMessage>();
    public List<TraceMetric.LogMessage> warningMessages = new ArrayList<TraceMetric.LogMessage>();
    public List<TraceMetric.LogMessage> errorMessages = new ArrayList<TraceMetric.LogMessage>();

    /**
     * Last cumulative sender readings. Only the aggMetric passed to getAggregateMetricAndReset has
     * them updated; snapshots leave them at zero. On the first report they start at zero, so the
     * delta equals the full total.
     */
    public long dataServiceConnectTotal;
    public long byteSentTotal;
    public long timeSentTotal;

    /**
     * Every getter returns its field unchanged; none computes or copies anything.
     */
    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTraceLevel() {
        return traceLevel;
    }

    @Override
    public int getObservationStartCount() {
        return observationStartCount;
    }

    @Override
    public int getObservationFailureCount() {
        return observationFailureCount;
    }

    @Override
    public int getTransportCount() {
        return transportCount;
    }

    @Override
    public long getDataServiceConnectCount() {
        return dataServiceConnectCount;
    }

    @Override
    public long getByteSent() {
        return byteSent;
    }

    @Override
    public int getTransportMTMCount() {
        return transportMTMCount;
    }

    @Override
    public int getCreatedLinkMetricCount() {
        return createdLinkMetricCount;
    }

    @Override
    public int getCreatedRequestMetricCount() {
        return createdRequestMetricCount;
    }

    @Override
    public int getCreatedInstanceCount() {
        return createdInstanceCount;
    }

    @Override
    public int getApplicationFailureCount() {
        return applicationFailureCount;
    }

    @Override
    public int getInfoCount() {
        return infoCount;
    }

    @Override
    public int getWarningCount() {
        return warningCount;
    }

    @Override
    public int getErrorCount() {
        return errorCount;
    }

    @Override
    public int getTraceCount() {
        return traceCount;
    }

    @Override
    public List<TraceMetric.LogMessage> getInfoMessages() {
        return infoMessages;
    }

    @Override
    public List<TraceMetric.LogMessage> getWarningMessages() {
        return warningMessages;
    }

    @Override
    public List<TraceMetric.LogMessage> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public int getLinkQueueSize() {
        return linkQueueSize;
    }

    @Override
    public int getReqTypeQueueSize() {
        return reqTypeQueueSize;
    }

    @Override
    public int getSampleQueueSize() {
        return sampleQueueSize;
    }

    @Override
    public int getSenderQueueSize() {
        return senderQueueSize;
    }

    @Override
    public int getCallTreeNodes() {
        return callTreeNodes;
    }

    @Override
    public int getCallDepthTree() {
        return callDepthTree;
    }

    @Override
    public int getConcurrentCallTree() {
        return concurrentCallTree;
    }

    @Override
    public int getBrowserRequestProcessedCount() {
        return browserRequestProcessedCount;
    }

    @Override
    public int getBrowserInjectedCount() {
        return browserInjectedCount;
    }

    @Override
    public int getBrowserExcludedDueConfigCount() {
        return browserExcludedDueConfigCount;
    }

    @Override
    public int getBrowserExcludedNoneHtmlCount() {
        return browserExcludedNoneHtmlCount;
    }

    @Override
    public int getBrowserExcludedDueResetCount() {
        return browserExcludedDueResetCount;
    }

    @Override
    public int getBrowserFailureCount() {
        return browserFailureCount;
    }

    @Override
    public int getSqlIdCalculationCount() {
        return sqlIdCalculationCount;
    }


}
