package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The host vital sign metrics of one collection.
 */
public class HostMetricSet extends MetricSetBase<HostMetric>
{
	@Override
	public ObservationTypeEnum getType()
	{
		// Marks this set as host metrics for the receiver.
		return ObservationTypeEnum.HostMetricSet;
	}
}
