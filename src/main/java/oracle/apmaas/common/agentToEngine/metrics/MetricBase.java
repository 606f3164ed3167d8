package oracle.apmaas.common.agentToEngine.metrics;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.IRepositoryId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * A metric aggregated over one reporting interval from {@link MetricInfo}s with the same key: counts, faults and
 * response times. Once suspended for sending it takes no more data ({@link #aggregate(MetricInfo)} returns false and
 * the caller starts a new metric) and is itself the copy that is sent.
 */
public abstract class MetricBase
{
	@JsonProperty("globalStartOperationId")
	private RepositoryId m_globalStartOperationId;
	@JsonProperty("requestTypeStartOperationId")
	private RepositoryId m_requestTypeStartOperationId;
	@JsonProperty("callerOperationId")
	private RepositoryId m_callerOperationId;

	/**
	 * 0 means no measurement has been taken yet. aggregate uses this to seed the minimum, and the
	 * send methods use it to recognise an empty metric.
	 */
	private int m_completedCount;
	@JsonProperty("faultCount")
	private int m_faultCount;
	@JsonProperty("totalResponseTime")
	private long m_totalResponseTime;
	@JsonProperty("minResponseTime")
	private long m_minResponseTime;
	@JsonProperty("maxResponseTime")
	private long m_maxResponseTime;
	@JsonProperty("totalSelfTime")
	private long m_totalSelfTime;

	/**
	 * Set once and never cleared here: after suspension the metric refuses all further data.
	 */
	private boolean m_suspended;

	protected static RepositoryId repId(Object id)
	{
		// Null passes through. Any id other than an IRepositoryId throws a ClassCastException
		// here.
		return id == null ? null : ((IRepositoryId) id).getRepositoryId();
	}

	/**
	 * Takes the ids that key this metric from the first measurement.
	 */
	public void setMetricIds(MetricInfo info)
	{
		// Not synchronized, and the ids come from this one measurement; later measurements' ids
		// are never compared.
		m_globalStartOperationId = repId(info.globalStartOperationId);
		m_requestTypeStartOperationId = repId(info.requestTypeStartOperationId);
		m_callerOperationId = repId(info.callerOperationId);
		setOtherIds(info);
	}

	/**
	 * Adds a measurement.
	 *
	 * @return false when the metric is already suspended for sending (the measurement was not taken)
	 */
	public synchronized boolean aggregate(MetricInfo info)
	{
		// Checked under the lock, so a concurrent measurement is either taken before suspension or
		// refused with false. It is never added after the percentiles and totals are fixed.
		if (m_suspended)
		{
			return false;
		}
		// The minimum starts at 0, so the first measurement has to seed it. Times of 120 then 80
		// give a minimum of 120, then 80.
		if (m_completedCount == 0 || info.responseTime < m_minResponseTime)
		{
			m_minResponseTime = info.responseTime;
		}
		// The maximum needs no seeding because it starts at 0; a negative time would leave it at
		// 0.
		if (info.responseTime > m_maxResponseTime)
		{
			m_maxResponseTime = info.responseTime;
		}
		m_completedCount++;
		if (info.isFault)
		{
			m_faultCount++;
		}
		m_totalResponseTime += info.responseTime;
		m_totalSelfTime += info.selfTime;
		aggregateOther(info);
		return true;
	}

	/**
	 * Suspends the metric if it holds data of the interval.
	 *
	 * @return true if it is suspended: it has to leave the map and be sent
	 */
	public synchronized boolean suspendMetricToSend()
	{
		// An empty metric stays active and is not sent, so idle keys produce no zero-count
		// metrics.
		if (m_completedCount == 0)
		{
			return false;
		}
		m_suspended = true;
		// Runs after the flag is set and under the same lock, so no aggregate can change the data
		// while a subclass finalises it.
		suspended();
		return true;
	}

	/**
	 * @return the metric to send (this suspended metric), or null when it holds no data
	 */
	public MetricBase createMetricToSend()
	{
		// Unlocked: once suspended, the count no longer changes.
		return m_completedCount > 0 ? this : null;
	}

	public int getCompletedCount()
	{
		return m_completedCount;
	}

	/** Takes the ids particular to the kind of metric */
	protected abstract void setOtherIds(MetricInfo info);

	/** Adds the values particular to the kind of metric (called under the metric's lock) */
	protected abstract void aggregateOther(MetricInfo info);

	/** Called (under the metric's lock) once the metric is suspended for sending */
	protected void suspended()
	{
	}
}
