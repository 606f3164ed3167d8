package oracle.apmaas.common.agentToEngine.transport;

import java.util.Collection;
import java.util.Map;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * Low level channel that uploads a serializable set to the data service and returns the
 * notification sets the service has pending for the agent.
 */
public interface IObservationTransport
{
	/**
	 * Uploads a set.
	 *
	 * @return the notification sets fetched after the upload, or null when none were fetched
	 */
	Collection<IAgentNotificationSet> sendObservation(IWriteableSet observationSet, ObjectId agentIdKey,
			String tenant, String dataType, Map<String, String> properties) throws ObsTransportException;

	/**
	 * Fetches (and acknowledges) every pending notification set, discarding them.
	 *
	 * @return the number of notification sets drained
	 */
	int drainNotifications(ObjectId agentIdKey, String tenant) throws ObsTransportException;

	/**
	 * @return the URL observation sets are uploaded to
	 */
	String getDataPublisherStorageUrl(String tenant);
}
