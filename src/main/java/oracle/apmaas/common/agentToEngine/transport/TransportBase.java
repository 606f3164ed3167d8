/*
 * Dispatches each notification returned by an upload according to its type. Configurations are
 * parsed and passed to the configuration updater; key mappings and rediscovery requests go to the
 * key map updater. Either updater may be null. Configuration and rediscovery notifications are
 * counted in atomic counters, so the getters can be read from other threads while uploads apply
 * notifications.
 */
package oracle.apmaas.common.agentToEngine.transport;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.agent.IKeyMapUpdater;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationBase;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.notifications.AgentNotification;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Applies the notifications the service sends back to an agent: configurations go to the
 * configuration updater, key mappings and rediscovery requests to the key map updater. Counts
 * the configuration and rediscovery notifications received.
 */
public abstract class TransportBase
{
	protected static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.transport");

	protected final IKeyMapUpdater m_keyMapUpdater;
	protected final IConfigurationUpdater m_configurationUpdater;
	private final AtomicLong m_discoveryNeeded = new AtomicLong();
	private final AtomicLong m_configurations = new AtomicLong();

	protected TransportBase(IKeyMapUpdater keyMapUpdater, IConfigurationUpdater configurationUpdater)
	{
		m_keyMapUpdater = keyMapUpdater;
		m_configurationUpdater = configurationUpdater;
	}

	/**
	 * Applies every notification of the sets, in order (null: nothing to do).
	 */
	protected void processNotifications(Collection<IAgentNotificationSet> sets)
	{
		if (sets == null)
		{
			return;
		}
		for (IAgentNotificationSet set : sets)
		{
			// This relies on getNotifications never returning null, which AgentNotificationSet's
			// setter ensures.
			for (AgentNotification notification : set.getNotifications())
			{
				// Each notification is guarded on its own, so a failure is logged and the rest of
				// this set and the later sets are still applied.
				try
				{
					processNotification(notification);
				}
				catch (Exception e)
				{
					s_logger.log(Level.WARNING, "Failed to apply the notification " + notification, e);
				}
			}
		}
	}

	protected void processNotification(AgentNotification notification) throws Exception
	{
		if (notification.getType() == null)
		{
			s_logger.log(Level.WARNING, "Ignoring a notification without type");
			return;
		}
		// Enum constants without a case here fall through with no effect.
		switch (notification.getType())
		{
		case Configuration:
			// The notification is counted before parsing, so a configuration that fails to parse
			// is still counted; the exception then reaches processNotifications, which logs it.
			m_configurations.incrementAndGet();
			IConfiguration config = ConfigurationBase.readConfiguration(notification.getConfiguration());
			s_logger.log(Level.INFO, "Received a " + config.getType() + " configuration from the service");
			// With no updater, the configuration is still parsed and logged but not applied.
			if (m_configurationUpdater != null)
			{
				m_configurationUpdater.update(config);
			}
			break;
		case KeyMapping:
			if (m_keyMapUpdater != null)
			{
				m_keyMapUpdater.updateKeyMap(notification.getId(), notification.getMappedId());
			}
			break;
		case DiscoveryRequired:
			// The request is counted even when no key map updater is set.
			m_discoveryNeeded.incrementAndGet();
			if (m_keyMapUpdater != null)
			{
				m_keyMapUpdater.setDiscoveryRequired(notification.getId());
			}
			break;
		}
	}

	/** @return the number of rediscovery requests received */
	public long getDiscoveryNeededMetrics()
	{
		return m_discoveryNeeded.get();
	}

	/** @return the number of configuration notifications received */
	public long getConfigurationMetrics()
	{
		return m_configurations.get();
	}
}
