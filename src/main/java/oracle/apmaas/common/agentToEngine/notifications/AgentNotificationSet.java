/*
 * Holds one set's notifications as a mutable bean whose getter never returns null, because the
 * setter replaces a null list with a new empty one.
 */
package oracle.apmaas.common.agentToEngine.notifications;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a notification set: <pre>{"notifications":[{"type":"KeyMapping",..},..]}</pre>
 * read with {@link oracle.apmaas.common.agentToEngine.serialization.JacksonUtils}.
 */
public class AgentNotificationSet implements IAgentNotificationSet
{
	private List<AgentNotification> m_notifications = new ArrayList<AgentNotification>();

	@Override
	public List<AgentNotification> getNotifications()
	{
		return m_notifications;
	}

	public void setNotifications(List<AgentNotification> notifications)
	{
		// A null list, such as from a JSON null, becomes an empty list, so callers like
		// TransportBase.processNotifications can iterate without checking for null.
		m_notifications = notifications == null ? new ArrayList<AgentNotification>() : notifications;
	}
}
