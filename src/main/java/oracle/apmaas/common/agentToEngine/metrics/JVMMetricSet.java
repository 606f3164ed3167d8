package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * The JVM vital sign metrics of one collection.
 */
public class JVMMetricSet extends MetricSetBase<JVMMetric>
{
	@Override
	public ObservationTypeEnum getType()
	{
		// Marks this set as JVM metrics for the receiver.
		return ObservationTypeEnum.JVMMetricSet;
	}
}
