package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The application server vital sign metrics of one collection.
 */
public class AppServerMetricSet extends MetricSetBase<AppServerMetric>
{
	@Override
	public ObservationTypeEnum getType()
	{
		// Each metric set class returns its own constant; this is how the receiver tells the sets
		// apart.
		return ObservationTypeEnum.AppServerMetricSet;
	}
}
