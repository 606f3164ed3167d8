package oracle.apmaas.common.agentToEngine.base;

/**
 * Something the agent reports to the service. Observations are queued by the sender and uploaded grouped in
 * {@link ObservationSet}s; their JSON form is the bean form of their getters, including "type".
 */
public interface IObservation
{
	/**
	 * @return the kind of this observation
	 */
	ObservationTypeEnum getType();
}
