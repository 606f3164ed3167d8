package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.notifications.AgentNotificationSet;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;
import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

import org.codehaus.jackson.JsonNode;

/**
 * Fetches the next message of the agent from the message service:
 * GET &lt;nextMessage url&gt;?tenant=..&amp;agentId=.. . A message is answered as
 * <pre>{"storageId":"&lt;message id&gt;","notifications":[..notifications..]}</pre>
 * (the notification set JSON of {@link AgentNotificationSet} plus the id to acknowledge it with);
 * no message is answered with 204 or an empty body.
 */
public class GetMessageService extends BaseService
{
	private IAgentNotificationSet m_notificationSet;
	private String m_storageId;

	public GetMessageService(ITransportImplementation transport, String agentId, String tenantId)
	{
		super(transport, "GET", null);
		putParam("tenant", tenantId);
		putParam("agentId", agentId);
	}

	@Override
	protected void processResponse() throws Exception
	{
		JsonNode node = m_transport.getResponseJsonNode();
		// Anything but a JSON object leaves both the set and the storage id null, which callers
		// read as no message.
		if (node == null || !node.isObject())
		{
			return;
		}
		JsonNode id = node.get("storageId");
		// A JSON null storageId is treated like a missing one.
		m_storageId = (id == null || id.isNull()) ? null : id.asText();
		AgentNotificationSet set = JacksonUtils.getInstance().readValue(node, AgentNotificationSet.class);
		// A message with an id but no notifications is still kept, so it can be acknowledged. A
		// set with neither is dropped.
		if (m_storageId != null || set.getNotifications().size() > 0)
		{
			m_notificationSet = set;
		}
	}

	/** @return the notifications of the message fetched, null when there was none */
	public IAgentNotificationSet getNotificationSet()
	{
		return m_notificationSet;
	}

	/** @return the id of the message fetched, to acknowledge it with */
	public String getStorageId()
	{
		return m_storageId;
	}
}
