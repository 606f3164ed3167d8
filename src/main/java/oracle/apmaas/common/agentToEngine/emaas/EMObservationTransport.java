package oracle.apmaas.common.agentToEngine.emaas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.transport.IObservationTransport;
import oracle.apmaas.common.agentToEngine.transport.ITransportMetrics;
import oracle.apmaas.common.agentToEngine.transport.IURLCollector;

/**
 * Observation transport to the APM (EMaaS) services: uploads to the data service, fetches
 * notifications from the message service, registers with the security service, and keeps the
 * communication counters. Subclasses supply the {@link EMaaSUtility} doing the calls.
 */
public abstract class EMObservationTransport implements IObservationTransport, ITransportMetrics, IManagedEntityID,
		IURLCollector
{
	/** Creates the utility for the given registry URLs, tenant and message checking. */
	protected abstract EMaaSUtility createEMaaSUtility(String registryServiceUrls, String tenant,
			boolean checkForNewMessages);

	/** Creates the utility for the given registry URLs. */
	protected abstract EMaaSUtility createEMaaSUtility(String registryServiceUrls);

	/**
	 * Fetches notification sets until the message service has no more (none, or an empty set).
	 *
	 * @return the non-empty sets fetched, in order
	 */
	protected Collection<IAgentNotificationSet> collectNotificationSets(EMaaSUtility emUtil, String tenant,
			String agentId)
	{
		List<IAgentNotificationSet> sets = new ArrayList<IAgentNotificationSet>();
		IAgentNotificationSet set;
		// Stops at the first null or empty set, and the empty one is not returned. Each fetch
		// acknowledges its set, so the loop drains pending messages. There is no cap on the number
		// of rounds.
		while ((set = emUtil.getNotifications(tenant, agentId)) != null && set.getNotifications().size() > 0)
		{
			sets.add(set);
		}
		return sets;
	}
}
