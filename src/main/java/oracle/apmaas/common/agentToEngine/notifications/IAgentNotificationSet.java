package oracle.apmaas.common.agentToEngine.notifications;

import java.util.List;

/**
 * A message of the service to an agent: a set of notifications (configurations, key mappings,
 * rediscovery requests), as returned by the message service or in answer to an upload.
 */
public interface IAgentNotificationSet
{
	/**
	 * @return the notifications of the set (never null)
	 */
	List<AgentNotification> getNotifications();
}
