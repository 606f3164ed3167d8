/*
 * Adds callee data to the shared metric aggregation. setOtherIds keys the link by callee.
 * aggregateOther runs inside MetricBase.aggregate under the metric's lock and sums operation
 * response time and counts asynchronous calls.
 */
package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * Metric of the calls from one operation (caller) to another (callee) within a request type.
 */
public class LinkMetric extends MetricBase
{
	@JsonProperty("calleeOperationId")
	private RepositoryId m_calleeOperationId;
	@JsonProperty("totalOpResponseTime")
	private long m_totalOpResponseTime;
	@JsonProperty("asynchronousCount")
	private int m_asynchronousCount;
	@JsonProperty("isExternal")
	private boolean m_isExternal;

	@Override
	protected void setOtherIds(MetricInfo info)
	{
		m_calleeOperationId = repId(info.calleeOperationId);
	}

	@Override
	protected void aggregateOther(MetricInfo info)
	{
		m_totalOpResponseTime += info.opResponseTime;
		if (info.isAsynchronousCall)
		{
			m_asynchronousCount++;
		}
		// The OR makes the flag sticky: one external call marks the whole link external for the
		// interval.
		m_isExternal |= info.isExternal;
	}
}
