package oracle.apmaas.common.agentToEngine.metrics;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Base of the metric sets: the epoch and the list of metrics. JSON form:
 * <pre>{"type":"..MetricSet","metricEpoch":ms,"metricSet":[..]}</pre>
 */
public abstract class MetricSetBase<T> implements IMetricSet
{
	@JsonProperty("metricEpoch")
	private long m_metricEpoch;
	private List<T> m_metricSet;

	@Override
	public void setMetricEpoch(long epoch)
	{
		m_metricEpoch = epoch;
	}

	public List<T> getMetricSet()
	{
		return m_metricSet;
	}

	public void setMetricSet(List<T> metricSet)
	{
		m_metricSet = metricSet;
	}

	/**
	 * @return the number of metrics in the set
	 */
	public int size()
	{
		// A list that was never set counts as empty rather than throwing.
		return m_metricSet == null ? 0 : m_metricSet.size();
	}
}
