package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.IObservation;

/**
 * An observation carrying the metrics of one interval.
 */
public interface IMetricSet extends IObservation
{
	/**
	 * @param epoch time (ms) the metrics of the set are reported for
	 */
	void setMetricEpoch(long epoch);
}
