package oracle.apmaas.common.agentToEngine.transport;

import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationSet;

/**
 * Sends observation sets (or single generic observations) of one agent to the service
 * and processes what the service answers.
 */
public interface ITransport
{
	/**
	 * Sends a set of observations.
	 *
	 * @param set the observations
	 * @param agentIdKey identity key of the agent sending them
	 * @param dataType type of the payload (query parameter of the upload)
	 */
	void transport(ObservationSet set, ObjectId agentIdKey, String dataType);

	/**
	 * Sends one generic observation on its own.
	 */
	void transport(IGenericObservation observation, ObjectId agentIdKey, String dataType);

	/**
	 * Stops the transport; nothing is sent after this call.
	 */
	void shutdown();
}
