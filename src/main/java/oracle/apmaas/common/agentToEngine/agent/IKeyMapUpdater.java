package oracle.apmaas.common.agentToEngine.agent;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Receives the key updates the service sends to an agent (through its notifications).
 */
public interface IKeyMapUpdater
{
	/**
	 * The service uses <code>serverId</code> for the object the agent computed <code>clientId</code> for.
	 */
	void updateKeyMap(ObjectId clientId, ObjectId serverId);

	/**
	 * The service asks for the object with this (client or server) id to be discovered again.
	 */
	void setDiscoveryRequired(ObjectId id);
}
