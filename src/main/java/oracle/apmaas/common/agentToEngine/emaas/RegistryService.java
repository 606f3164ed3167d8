/*
 * Builds a GET lookup in the service registry, where each non-null argument becomes one query
 * parameter, in the order given.
 */
package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

/**
 * Looks a service up in the service registry:
 * GET &lt;registry url&gt;?serviceName=..&amp;version=..&amp;resourceName=..&amp;tenant=..&amp;scheme=..
 */
public class RegistryService extends BaseService
{
	public RegistryService(ITransportImplementation transport, String serviceName, String version,
			String resourceName, String tenantId, ServiceScheme scheme)
	{
		super(transport, "GET", null);
		putParam("serviceName", serviceName);
		putParam("version", version);
		putParam("resourceName", resourceName);
		putParam("tenant", tenantId);
		// A scheme becomes its constant's name, e.g. HTTPS. A null scheme gives a null value,
		// which putParam drops, so no scheme parameter is sent.
		putParam("scheme", scheme == null ? null : scheme.name());
	}
}
