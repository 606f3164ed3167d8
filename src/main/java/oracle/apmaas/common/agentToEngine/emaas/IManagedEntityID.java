package oracle.apmaas.common.agentToEngine.emaas;

import java.util.Map;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Holder of the agent's managed-entity id, obtained by registration with the security service.
 */
public interface IManagedEntityID
{
	/** @return the managed-entity id, null when not known yet */
	String getMEId();

	/**
	 * Once set, registerWithSecurityService returns this id without registering again.
	 */
	void setMEId(String meId);

	/**
	 * Registers the agent unless it already has a managed-entity id.
	 *
	 * @return the managed-entity id, null or empty when none could be obtained
	 */
	String registerWithSecurityService(String tenant, ObjectId agentIdKey, Map<String, String> properties);
}
