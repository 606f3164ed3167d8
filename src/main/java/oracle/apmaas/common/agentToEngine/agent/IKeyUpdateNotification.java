package oracle.apmaas.common.agentToEngine.agent;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Listener registered with a {@link BaseKeyMapManager}, told when the service asks for an object to be discovered again.
 */
public interface IKeyUpdateNotification
{
	/**
	 * The service asks for the object with this client-computed id to be discovered (sent) again.
	 */
	void notifyKeyUpdate(ObjectId id);

	/**
	 * The listener is dropped (agent shutdown): it stops whatever it runs for key updates.
	 */
	void removeNotification();
}
