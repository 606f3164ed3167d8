package oracle.apmaas.common.agentToEngine.metrics;

import java.util.List;

/**
 * A set of request type metrics.
 */
public interface IRequestTypeMetricSet extends IMetricSet
{
	/**
	 * RequestTypeMetricSet overrides this with a raw List, so its elements are typed only by
	 * convention.
	 */
	List<RequestTypeMetric> getMetricSet();
}
