package oracle.apmaas.common.agentToEngine.agent;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * Echoes what an agent uploads (e.g. into an observation log), next to the upload itself.
 */
public interface IEchoObservations
{
	/**
	 * Called for every payload the transport sends.
	 *
	 * @param set the payload
	 * @param agentIdKey the agent sending it
	 * @param dataType the payload type of the upload
	 */
	void echo(IWriteableSet set, ObjectId agentIdKey, String dataType);
}
