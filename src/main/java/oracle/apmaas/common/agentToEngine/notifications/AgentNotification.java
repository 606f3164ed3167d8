package oracle.apmaas.common.agentToEngine.notifications;

import org.codehaus.jackson.JsonNode;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * One notification of the service to an agent. JSON forms (ids are hex strings):
 * <ul>
 * <li><code>{"type":"Configuration","configuration":{..a configuration..}}</code>: a configuration to apply</li>
 * <li><code>{"type":"KeyMapping","id":"clientId","mappedId":"serverId"}</code>: the id the service uses for a client-computed id</li>
 * <li><code>{"type":"DiscoveryRequired","id":".."}</code>: the object with this id must be discovered (sent) again</li>
 * </ul>
 */
public class AgentNotification
{
	/** Kinds of notifications */
	public enum Type
	{
		/**
		 * The constant names match the "type" values of the JSON forms above, so renaming one
		 * changes which notifications map to it.
		 */
		Configuration, KeyMapping, DiscoveryRequired
	}

	private Type m_type;
	/**
	 * Key mappings and rediscovery requests use the id, only key mappings use mappedId, and only
	 * configurations use the configuration; the rest stay null.
	 */
	private ObjectId m_id;
	private ObjectId m_mappedId;
	private JsonNode m_configuration;

	public Type getType()
	{
		return m_type;
	}

	public void setType(Type type)
	{
		m_type = type;
	}

	/**
	 * @return the client id a key mapping or rediscovery request is about
	 */
	public ObjectId getId()
	{
		return m_id;
	}

	public void setId(ObjectId id)
	{
		m_id = id;
	}

	/**
	 * @return the id the service maps {@link #getId()} to (key mappings)
	 */
	public ObjectId getMappedId()
	{
		return m_mappedId;
	}

	public void setMappedId(ObjectId mappedId)
	{
		m_mappedId = mappedId;
	}

	/**
	 * @return the JSON of the configuration (configuration notifications)
	 */
	public JsonNode getConfiguration()
	{
		return m_configuration;
	}

	public void setConfiguration(JsonNode configuration)
	{
		m_configuration = configuration;
	}

	@Override
	public String toString()
	{
		// Leaves out the configuration JSON so the text stays short, and leaves out null ids. A
		// key mapping prints as "KeyMapping id=.. mappedId=..".
		return m_type + (m_id != null ? " id=" + m_id : "") + (m_mappedId != null ? " mappedId=" + m_mappedId : "");
	}
}
