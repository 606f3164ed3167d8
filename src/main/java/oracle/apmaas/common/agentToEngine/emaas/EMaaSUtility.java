package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;

/**
 * Access to the APM (EMaaS) services of a tenant: where the data, message and collector services
 * are, and the message service itself. The agent's implementation works on static URLs
 * derived from its upload roots.
 */
public abstract class EMaaSUtility
{
	/** @return the URL of the message service */
	public abstract String getMessageServiceUrl();

	/** @return the base URL of the data publisher (data receiver) */
	public abstract String getDataPublisherBaseUrl();

	/** @return the URL of a data publisher resource for a tenant */
	public abstract String getDataPublisherUrlFromLinks(String resourceName, String tenantId);

	/** @return the URL of a data publisher resource */
	public abstract String getDataPublisherUrlFromLinks(String resourceName);

	/**
	 * Decides whether a looked up URL of a service stays in use.
	 *
	 * @param keepUsingUrl the caller's own opinion
	 */
	protected abstract boolean keepUsingUrl(String serviceName, boolean keepUsingUrl);

	/** @return the browser-agent collector URL */
	public abstract String getCollectorUrl(String partition);

	/** @return the URL of the browser-agent JavaScript library */
	public abstract String getJsLibraryUrl(String partition);

	/** @return the collector URL, bypassing the lookup */
	public abstract String getCollectorUrlWorkAround(String partition);

	/**
	 * Fetches the next pending notification set of the agent from the message service and
	 * acknowledges it.
	 *
	 * @return the set, null when there is none
	 */
	public abstract IAgentNotificationSet getNotifications(String tenantId, String agentId);
}
