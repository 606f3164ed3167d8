package oracle.apmaas.common.agentToEngine.emaas;

import java.util.Map;

import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

import org.codehaus.jackson.JsonNode;

/**
 * Registers the agent with the security service (or, with recovery, updates the properties of
 * its managed entity) and obtains its managed-entity id:
 * POST &lt;regmanager url&gt;?action=register&amp;tenant=..&amp;agentId=.. with a
 * {@link SecurityServiceRegistrationData} body; the answer is {"clientId":"&lt;meId&gt;"}.
 */
public class SecurityServiceRegister extends BaseService
{
	private String m_clientId;

	public SecurityServiceRegister(ITransportImplementation transport, String tenant, String regKey, String agentId,
			boolean recovery, Map<String, String> properties)
	{
		// The body carries tenant, key, agent id, recovery flag and properties. Tenant and agent
		// id also go into the query string.
		super(transport, "POST", new SecurityServiceRegistrationData(tenant, regKey, agentId, recovery, properties));
		putParam("action", "register");
		putParam("tenant", tenant);
		putParam("agentId", agentId);
	}

	@Override
	protected void processResponse()
	{
		JsonNode node = m_transport.getResponseJsonNode();
		// A missing field or JSON null leaves the id null.
		if (node != null && node.get("clientId") != null && !node.get("clientId").isNull())
		{
			String id = node.get("clientId").asText();
			// Empty text is turned into null, so callers need only a null check.
			m_clientId = id.length() > 0 ? id : null;
		}
	}

	/** @return the managed-entity id handed out, null when the call failed or gave none */
	public String getClientId()
	{
		return m_clientId;
	}
}
