package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The connection pool vital sign metrics of one collection.
 */
public class ConnectionPoolMetricSet extends MetricSetBase<ConnectionPoolMetric>
{
	@Override
	public ObservationTypeEnum getType()
	{
		// Marks this set as connection pool metrics for the receiver.
		return ObservationTypeEnum.ConnectionPoolMetricSet;
	}
}
