package oracle.apmaas.common.agentToEngine.transport;

import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.agent.IEchoObservations;
import oracle.apmaas.common.agentToEngine.agent.IKeyMapUpdater;
import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationSet;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * The transport of one tenant (profile): hands each payload to the echo handler (if any) and to
 * the observation transport, and applies the notifications that come back. After
 * {@link #shutdown()} payloads are still sent (the sender's last flush) but notifications are no
 * longer applied.
 */
public class Transport extends TransportBase implements ITransport
{
	private final String m_tenant;
	private final IObservationTransport m_observationTransport;
	private final Map<String, String> m_urlParams;
	private final IEchoObservations m_echo;
	private volatile boolean m_shutdown;

	/**
	 * @param profileName the tenant the payloads are sent for
	 * @param urlParams properties handed to the observation transport with every payload
	 */
	public Transport(String profileName, IObservationTransport observationTransport, IKeyMapUpdater keyMapUpdater,
			IConfigurationUpdater configurationUpdater, Map<String, String> urlParams)
	{
		super(keyMapUpdater, configurationUpdater);
		m_tenant = profileName;
		m_observationTransport = observationTransport;
		m_urlParams = urlParams;
		// newEchoObservations is overridable and is called from this constructor. A subclass's
		// override therefore runs before that subclass's own fields are set, and may rely only on
		// its arguments.
		m_echo = newEchoObservations(getDomainName(observationTransport.getDataPublisherStorageUrl(profileName)),
				profileName);
	}

	private static String getDomainName(String url)
	{
		try
		{
			return url == null ? null : new URL(url).getHost();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return the handler echoing the payloads sent, null for none (the default)
	 */
	protected IEchoObservations newEchoObservations(String emaasDomainName, String emaasTenantName)
	{
		return null;
	}

	@Override
	public void transport(ObservationSet set, ObjectId agentIdKey, String dataType)
	{
		send(set, agentIdKey, dataType);
	}

	@Override
	public void transport(IGenericObservation observation, ObjectId agentIdKey, String dataType)
	{
		send(observation, agentIdKey, dataType);
	}

	private void send(IWriteableSet set, ObjectId agentIdKey, String dataType)
	{
		// The echo sees every payload before the upload, whether or not the upload then succeeds.
		if (m_echo != null)
		{
			m_echo.echo(set, agentIdKey, dataType);
		}
		try
		{
			Collection<IAgentNotificationSet> notifications = m_observationTransport.sendObservation(set, agentIdKey,
					m_tenant, dataType, m_urlParams);
			// Checked after the upload returns, so a shutdown during the upload drops the
			// notifications it brought back.
			if (!m_shutdown)
			{
				processNotifications(notifications);
			}
		}
		catch (ObsTransportException e)
		{
			// The payload is dropped after logging, with no retry here.
			s_logger.log(Level.WARNING, "Failed sending " + dataType + " to the service", e);
		}
	}

	@Override
	public void shutdown()
	{
		// Uploads continue after this, so the sender's last flush still goes out. Only
		// notification processing stops.
		m_shutdown = true;
		s_logger.log(Level.INFO, "Transport of tenant " + m_tenant + " shut down");
	}
}
