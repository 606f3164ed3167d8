package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The thread pool vital sign metrics of one collection.
 */
public class ThreadPoolMetricSet extends MetricSetBase<ThreadPoolMetric>
{
	@Override
	public ObservationTypeEnum getType()
	{
		// Marks this set as thread pool metrics for the receiver.
		return ObservationTypeEnum.ThreadPoolMetricSet;
	}
}
