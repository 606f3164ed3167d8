package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

import org.codehaus.jackson.JsonNode;

/**
 * Asks the security service for a new registration key of the tenant:
 * POST &lt;regmanager url&gt;?action=newRegistrationKey&amp;tenant=.. without body; the answer is
 * {"registrationKey":".."}.
 */
public class SecurityServiceNewRegKey extends BaseService
{
	private String m_registrationKey;

	public SecurityServiceNewRegKey(ITransportImplementation transport, String tenant)
	{
		super(transport, "POST", null);
		// The action is fixed, and a null tenant leaves only the action parameter.
		putParam("action", "newRegistrationKey");
		putParam("tenant", tenant);
	}

	@Override
	protected void processResponse()
	{
		JsonNode node = m_transport.getResponseJsonNode();
		// A missing field or JSON null leaves the key null. Any other value is taken as its text,
		// unlike the register call, which turns empty text into null.
		if (node != null && node.get("registrationKey") != null && !node.get("registrationKey").isNull())
		{
			m_registrationKey = node.get("registrationKey").asText();
		}
	}

	/** @return the new key, null when the call failed */
	public String getRegistrationKey()
	{
		return m_registrationKey;
	}
}
