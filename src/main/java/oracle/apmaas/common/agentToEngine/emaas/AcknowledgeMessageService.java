package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

/**
 * Acknowledges a message fetched from the message service, so that it is not served again:
 * POST &lt;acknowledge url&gt;?tenant=..&amp;agentId=..&amp;messageId=.. without body.
 */
public class AcknowledgeMessageService extends BaseService
{
	public AcknowledgeMessageService(ITransportImplementation transport, String agentId, String tenantId,
			String messageId)
	{
		// A POST with no payload. putParam drops null values, so a null message id sends no
		// messageId.
		super(transport, "POST", null);
		putParam("tenant", tenantId);
		putParam("agentId", agentId);
		putParam("messageId", messageId);
	}
}
