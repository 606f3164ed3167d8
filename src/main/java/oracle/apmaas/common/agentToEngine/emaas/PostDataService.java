package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

/**
 * Uploads a set (observations as JSON) to the data service:
 * POST &lt;data.storage url&gt;?tenant=..&amp;agentId=..&amp;dataType=.. with the set as body.
 */
public class PostDataService extends BaseService
{
	public PostDataService(ITransportImplementation transport, IWriteableSet set, String agentId, String tenant,
			String payloadType)
	{
		// The set is handed to the transport as the body. Null tenant, agent id or type leave that
		// parameter out.
		super(transport, "POST", set);
		putParam("tenant", tenant);
		putParam("agentId", agentId);
		putParam("dataType", payloadType);
	}
}
