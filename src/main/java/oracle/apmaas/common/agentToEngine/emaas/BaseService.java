package oracle.apmaas.common.agentToEngine.emaas;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * One call to an APM service over an {@link ITransportImplementation}: the subclass gives the
 * HTTP method, the query parameters and the payload, and reads the response of a successful
 * call in {@link #processResponse()}.
 */
public abstract class BaseService
{
	protected static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.emaas");

	protected final ITransportImplementation m_transport;
	/** query parameters appended to the service URL, in order */
	protected final Map<String, String> m_queryParams = new LinkedHashMap<String, String>();
	private String m_baseUrl;
	private boolean m_connected;

	protected BaseService(ITransportImplementation transport, String httpMethod, IWriteableSet payload)
	{
		m_transport = transport;
		// The shared transport is configured here, not in invokeIt, so another service built on it
		// later sets method and payload again.
		m_transport.setHttpMethod(httpMethod);
		m_transport.setSetToSend(payload);
	}

	/**
	 * Calls the service at the given URL.
	 *
	 * @return true when the service answered with a status below 400
	 */
	public boolean invokeIt(String url)
	{
		m_connected = false;
		// This returns before the try, so the transport is neither set up nor closed.
		if (url == null)
		{
			s_logger.log(Level.WARNING, getClass().getSimpleName() + ": no URL to call");
			return false;
		}
		m_baseUrl = url;
		try
		{
			// The transport calls appendUrlSuffix during setup, so every putParam must happen
			// before invokeIt.
			m_transport.setupConnection(this);
			m_connected = m_transport.invoke();
			if (m_connected)
			{
				m_transport.setResponseStream();
				int status = getStatus();
				// Any status below 400, including 204 with no body, reaches processResponse, so
				// subclasses must accept a missing body.
				if (status < 400)
				{
					processResponse();
				}
				else
				{
					s_logger.log(Level.WARNING, getClass().getSimpleName() + " call to " + m_transport.getUrl()
							+ " failed [status=" + status + "][response=" + m_transport.getResponseString() + "]");
				}
			}
		}
		catch (Exception e)
		{
			s_logger.log(Level.WARNING, getClass().getSimpleName() + " call to " + url + " failed", e);
		}
		finally
		{
			// Runs on every path past the URL check, including exceptions from processResponse.
			m_transport.close();
		}
		// Status is read after close. If processResponse threw after a status below 400, this
		// still returns true.
		return m_connected && getStatus() < 400;
	}

	/**
	 * Reads the response of a successful call; nothing by default.
	 */
	protected void processResponse() throws Exception
	{
	}

	/**
	 * Appends the query parameters to the URL; called by the transport while it sets up the connection.
	 */
	public void appendUrlSuffix()
	{
		if (!m_queryParams.isEmpty())
		{
			m_transport.appendQueryParams(m_queryParams);
		}
	}

	public String getBaseUrl()
	{
		return m_baseUrl;
	}

	/** @return true when the last call received an HTTP response */
	public boolean isConnected()
	{
		return m_connected;
	}

	/** @return the HTTP status of the last call, Integer.MAX_VALUE when there was no response */
	public int getStatus()
	{
		return m_transport.getStatus();
	}

	public String getResponseHeader(String name)
	{
		return m_transport.getResponseHeader(name);
	}

	public int getSentBytesCount()
	{
		return m_transport.getSentBytesCount();
	}

	public int getReadBytesCount()
	{
		return m_transport.getReadBytesCount();
	}

	public int getSentTime()
	{
		return m_transport.getSentTime();
	}

	/** puts a query parameter unless its value is null */
	protected void putParam(String name, String value)
	{
		// A second put with the same name replaces the value but keeps its first position in the
		// URL.
		if (value != null)
		{
			m_queryParams.put(name, value);
		}
	}
}
