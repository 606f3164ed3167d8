package oracle.apmaas.common.agentToEngine.metrics;

/**
 * One measurement handed to the metric processor: a completed request type (inbound) or link (outbound call),
 * with the ids that key it and its times. The ids are {@link oracle.apmaas.common.agentToEngine.base.IRepositoryId}s
 * or null.
 */
public class MetricInfo
{
	/**
	 * Typed Object; repId casts them to IRepositoryId only when setMetricIds runs, so a wrong type
	 * fails there rather than here.
	 */
	public Object globalStartOperationId;
	public Object requestTypeStartOperationId;
	public Object callerOperationId;
	public Object calleeOperationId;
	/** request type of the caller (request type metrics) */
	public Object callerRequestTypeId;

	public boolean isFault;
	public boolean isAsynchronousCall;
	public boolean isExternal;

	public long responseTime;
	public long opResponseTime;
	public long selfTime;
	public long appServerTime;
	public long databaseTime;
	public long externalTime;

	/**
	 * Sets only the key ids, the fault flag and the response time. The other times and flags, and
	 * callerRequestTypeId, stay 0, false or null unless assigned afterwards.
	 */
	public MetricInfo(Object globalStartOperationId, Object requestTypeStartOperationId, Object callerOperationId, Object calleeOperationId,
			boolean isFault, long responseTime)
	{
		this.globalStartOperationId = globalStartOperationId;
		this.requestTypeStartOperationId = requestTypeStartOperationId;
		this.callerOperationId = callerOperationId;
		this.calleeOperationId = calleeOperationId;
		this.isFault = isFault;
		this.responseTime = responseTime;
	}
}
