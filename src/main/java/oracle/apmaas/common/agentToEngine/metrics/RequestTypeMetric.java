package oracle.apmaas.common.agentToEngine.metrics;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * Metric of a request type (requests entering through the same operation along the same path), with its tier
 * times and response time percentiles. The response times are kept as a bounded random sample; the percentiles
 * are computed when the metric is suspended for sending, in the buffer of the shared {@link TDigestHolder}.
 */
public class RequestTypeMetric extends MetricBase
{
	/**
	 * Caps memory per metric at 64 ints whatever the request count; above that, the percentiles
	 * come from a sample.
	 */
	private static final int MAX_SAMPLES = 64;

	/**
	 * Holds the working buffer request type metrics compute their percentiles in while the metrics of an
	 * interval are extracted: {@link #archive()} before the extraction, {@link #clearArchive()} after it.
	 */
	public static class TDigestHolder
	{
		private int[] m_buffer;

		/**
		 * suspended() sorts into this buffer and reads the percentiles out before it returns, so
		 * one array serves every metric suspended in turn.
		 */
		public void archive()
		{
			m_buffer = new int[MAX_SAMPLES];
		}

		public void clearArchive()
		{
			m_buffer = null;
		}

		int[] buffer()
		{
			int[] buffer = m_buffer;
			// Without archive(), each suspension allocates its own array.
			return buffer != null ? buffer : new int[MAX_SAMPLES];
		}
	}

	private final TDigestHolder m_holder;

	@JsonProperty("callerRequestTypeId")
	private RepositoryId m_callerRequestTypeId;
	@JsonProperty("totalAppServerTime")
	private long m_totalAppServerTime;
	@JsonProperty("totalDatabaseTime")
	private long m_totalDatabaseTime;
	@JsonProperty("totalExternalTime")
	private long m_totalExternalTime;
	@JsonProperty("p50ResponseTime")
	private int m_p50;
	@JsonProperty("p90ResponseTime")
	private int m_p90;
	@JsonProperty("p99ResponseTime")
	private int m_p99;

	private int[] m_samples;
	private int m_seen;

	public RequestTypeMetric(TDigestHolder holder)
	{
		m_holder = holder;
	}

	@Override
	protected void setOtherIds(MetricInfo info)
	{
		m_callerRequestTypeId = repId(info.callerRequestTypeId);
	}

	@Override
	protected void aggregateOther(MetricInfo info)
	{
		m_totalAppServerTime += info.appServerTime;
		m_totalDatabaseTime += info.databaseTime;
		m_totalExternalTime += info.externalTime;
		// reservoir sample of the response times
		if (m_samples == null)
		{
			m_samples = new int[MAX_SAMPLES];
		}
		// Clamped before the int cast so that a very long time does not wrap to a negative value.
		int value = (int) Math.min(info.responseTime, Integer.MAX_VALUE);
		if (m_seen < MAX_SAMPLES)
		{
			m_samples[m_seen] = value;
		}
		else
		{
			// Reservoir step: the measurement at m_seen replaces a random slot with probability
			// 64/(m_seen+1). At m_seen = 128 that chance is 64/129.
			int slot = ThreadLocalRandom.current().nextInt(m_seen + 1);
			if (slot < MAX_SAMPLES)
			{
				m_samples[slot] = value;
			}
		}
		m_seen++;
	}

	@Override
	protected void suspended()
	{
		// suspendMetricToSend calls this only when completedCount > 0, and every completed
		// measurement passes through aggregateOther. So n is at least 1 here and m_samples is not
		// null.
		int n = Math.min(m_seen, MAX_SAMPLES);
		int[] sorted = m_holder != null ? m_holder.buffer() : new int[MAX_SAMPLES];
		System.arraycopy(m_samples, 0, sorted, 0, n);
		Arrays.sort(sorted, 0, n);
		m_p50 = sorted[rank(50, n)];
		m_p90 = sorted[rank(90, n)];
		m_p99 = sorted[rank(99, n)];
		// Freed once the percentiles are fixed; a suspended metric takes no more data.
		m_samples = null;
	}

	private static int rank(int percentile, int n)
	{
		// Nearest rank, ceil(p*n/100) - 1. With n = 64, p50 gives index 31, p90 gives 57 and p99
		// gives 63. With n = 1 every percentile is index 0, and Math.max keeps n = 0 at 0.
		return Math.max(0, (percentile * n + 99) / 100 - 1);
	}
}
