/*
 * Sends each payload as one synchronous HTTP POST to a single fixed URL, using an HttpClient built
 * in the constructor. The response body is discarded, and the size, status and elapsed time are
 * recorded in an EMServiceMetrics under one service name. This class also acts as managed-entity
 * holder, metrics source and collector-URL source, but several answers are fixed: no
 * notifications, zero bytes received and no collector URL. The managed-entity id is set either
 * through setMEId or, lazily, from the agent key the first time registerWithSecurityService runs.
 */
package oracle.apmaas.common.agentToEngine.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.emaas.IManagedEntityID;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.utility.property.CommonProperty;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Transport to a test server (property oracle.apmaas.agent.testServerUrl): every set is
 * POSTed as JSON to that URL (query parameters tenant, agentId, dataType). There is no message
 * service and no security service: no notifications are fetched, and the agent id stands in as
 * managed-entity id. Uploads are counted under the service "DataReceiver.storage".
 */
public class DirectToObservationReader implements IObservationTransport, ITransportMetrics, IManagedEntityID,
		IURLCollector
{
	private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.transport");
	private static final String DATA_SERVICE = "DataReceiver.storage";

	private final String m_url;
	private final CloseableHttpClient m_client;
	private final EMServiceMetrics m_metrics = new EMServiceMetrics();
	private volatile String m_meId;

	/**
	 * @param url the test server URL
	 * @throws ObsTransportException if the URL is malformed
	 */
	public DirectToObservationReader(String url) throws ObsTransportException
	{
		try
		{
			// The URL object is built only to validate the string; it is then dropped, and the
			// string is kept exactly as given.
			new URL(url);
		}
		catch (MalformedURLException e)
		{
			throw new ObsTransportException("Malformed test server URL: " + url, e);
		}
		m_url = url;
		// The connect timeout comes from the shared HTTP transport setting; the socket timeout
		// defaults to 120000 ms, so a call fails after two minutes without data.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(BaseHttpTransport.CON_TIMEOUT)
				.setSocketTimeout(CommonProperty.getInt("oracle.apmaas.agent.transport.socketTimeOut", 120000)).build();
		m_client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}

	@Override
	public Collection<IAgentNotificationSet> sendObservation(IWriteableSet observationSet, ObjectId agentIdKey,
			String tenant, String dataType, Map<String, String> properties) throws ObsTransportException
	{
		byte[] body;
		try
		{
			// The payload is serialized fully into memory first, so its length is known for the
			// metrics and the request entity; if this fails, the error is wrapped and nothing is
			// posted or counted.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			observationSet.write(out);
			body = out.toByteArray();
		}
		catch (Exception e)
		{
			throw new ObsTransportException("Could not serialize the observations for " + m_url, e);
		}
		// Parameters are joined with '&' when the configured URL already has a query string. For
		// example, a base ending in "?a=1" with tenant t, a null agent key and data type
		// observations gives "?a=1&tenant=t&agentId=&dataType=observations".
		String url = m_url + (m_url.indexOf('?') < 0 ? '?' : '&') + "tenant=" + encode(tenant) + "&agentId="
				+ encode(agentIdKey == null ? null : agentIdKey.asString()) + "&dataType=" + encode(dataType);
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-type", "application/json");
		post.setEntity(new ByteArrayEntity(body));
		long start = System.currentTimeMillis();
		try
		{
			HttpResponse response = m_client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is consumed even though it is never read, so the client can release the
			// connection.
			EntityUtils.consume(response.getEntity());
			// Any response, including 4xx and 5xx, is recorded with the flag true and its real
			// status; only the warning below sets error statuses apart.
			m_metrics.addMetrics(DATA_SERVICE, true, status, body.length, 0, System.currentTimeMillis() - start);
			if (status >= 400)
			{
				s_logger.log(Level.WARNING, "Test server " + m_url + " refused observations [status=" + status + "]");
			}
		}
		catch (IOException e)
		{
			// With no response, the call is recorded with the flag false, status Integer.MAX_VALUE
			// and zero bytes and time, and the error is rethrown wrapped so Transport.send logs
			// it.
			m_metrics.addMetrics(DATA_SERVICE, false, Integer.MAX_VALUE, 0, 0, 0);
			throw new ObsTransportException("Error connecting to " + m_url, e);
		}
		// Null means no notification sets were fetched, and TransportBase.processNotifications
		// returns at once on null.
		return null;
	}

	private static String encode(String value)
	{
		try
		{
			// A null value becomes an empty parameter rather than the text "null".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every JVM must support UTF-8, so this branch is not expected to run; if it does, the
			// raw value is used unencoded.
			return value;
		}
	}

	@Override
	public int drainNotifications(ObjectId agentIdKey, String tenant)
	{
		// No notifications are ever pending here, so draining always reports zero sets.
		return 0;
	}

	@Override
	public String getDataPublisherStorageUrl(String tenant)
	{
		return m_url;
	}

	@Override
	public long getBytesSent()
	{
		// Only uploads are recorded, so this is the sum of the body lengths of POSTs that got a
		// response; failed calls add zero.
		return m_metrics.getBytesSent(DATA_SERVICE);
	}

	@Override
	public long getBytesReceived()
	{
		return 0;
	}

	@Override
	public EMServiceMetrics.CommunicationMetrics getCommunicationMetrics(String serviceName)
	{
		return m_metrics.getCommunicationMetricsValues(serviceName);
	}

	@Override
	public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsStart(String serviceName)
	{
		return m_metrics.getCommunicationMetricsStart(serviceName);
	}

	@Override
	public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsDelta(EMServiceMetrics.CommunicationMetrics start)
	{
		return m_metrics.getCommunicationMetricsDelta(start);
	}

	@Override
	public String getMEId()
	{
		return m_meId;
	}

	@Override
	public void setMEId(String meId)
	{
		m_meId = meId;
	}

	/**
	 * The test server has no security service: the agent id becomes the managed-entity id.
	 */
	@Override
	public String registerWithSecurityService(String tenant, ObjectId agentIdKey, Map<String, String> properties)
	{
		// Only the first call with a non-null key assigns the id; an id already set, including one
		// set through setMEId, is kept.
		if (m_meId == null && agentIdKey != null)
		{
			m_meId = agentIdKey.asString();
			s_logger.log(Level.INFO, "Test server transport: using the agent id as managed entity id " + m_meId);
		}
		return m_meId;
	}

	/** The test server has no browser-agent collector. */
	@Override
	public String getCollectorURL(String partitionSuffix)
	{
		return null;
	}
}
