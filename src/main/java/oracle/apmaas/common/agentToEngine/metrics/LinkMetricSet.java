package oracle.apmaas.common.agentToEngine.metrics;

import java.util.List;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The link metrics of one interval. The list is declared raw so that the metric processor can fill it as a list
 * of {@link MetricBase}.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LinkMetricSet extends MetricSetBase<LinkMetric> implements ILinkMetricSet
{
	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.LinkMetricSet;
	}

	// Raw so the processor can hand over a List of MetricBase; a non-LinkMetric element fails only
	// when a caller casts it.
	@Override
	public List getMetricSet()
	{
		return super.getMetricSet();
	}

	@Override
	public void setMetricSet(List metricSet)
	{
		super.setMetricSet(metricSet);
	}
}
