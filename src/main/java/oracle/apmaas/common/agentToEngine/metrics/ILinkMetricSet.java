package oracle.apmaas.common.agentToEngine.metrics;

import java.util.List;

/**
 * A set of link metrics.
 */
public interface ILinkMetricSet extends IMetricSet
{
	/**
	 * LinkMetricSet overrides this with a raw List, so its elements are LinkMetric only by
	 * convention.
	 */
	List<LinkMetric> getMetricSet();
}
