/*
 * Keeps the state of one HTTP exchange that a concrete transport fills in while a service drives
 * it: the method, the payload and the last status. It also holds static connection settings that
 * are read once and shared by every subclass. Subclasses supply the URL building, the headers and
 * the actual request. The logging helpers here call the subclass's getUrl and report the status
 * recorded through setStatus.
 */
package oracle.apmaas.common.agentToEngine.transport;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;
import oracle.apmaas.common.utility.property.CommonProperty;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the HTTP transport implementations: holds the method, payload and status of one
 * exchange, and the connection settings shared by all of them (proxy, timeouts, hostname
 * verification) read from the properties:
 * <ul>
 * <li>oracle.apmaas.agent.transport.proxyHost / proxyPort</li>
 * <li>oracle.apmaas.agent.transport.connectTimeOut (ms, default 30000)</li>
 * <li>oracle.apmaas.agent.transport.disableHostnameVerification (default false)</li>
 * </ul>
 */
public abstract class BaseHttpTransport implements ITransportImplementation
{
	protected static final Logger logger = Logger.getLogger("oracle.apmaas.common.agentToEngine.transport");

	/**
	 * These are static, so they are read once when the class loads, and later property changes
	 * reach no transport.
	 */
	protected static final String proxyHost = CommonProperty.getProperty("oracle.apmaas.agent.transport.proxyHost");
	protected static final int proxyPort = CommonProperty.getInt("oracle.apmaas.agent.transport.proxyPort", -1);
	protected static final boolean disableHostnameVerification = CommonProperty.getBoolean(
			"oracle.apmaas.agent.transport.disableHostnameVerification", false);
	protected static final int CON_TIMEOUT = CommonProperty.getInt("oracle.apmaas.agent.transport.connectTimeOut", 30000);

	protected static final ObjectMapper OBJECT_MAPPER = JacksonUtils.getInstance();

	/**
	 * GET is the default; ITransportImplementation requires any other method to be set before
	 * setupConnection.
	 */
	private String m_httpMethod = "GET";
	private IWriteableSet m_setToSend;
	/**
	 * This stays at Integer.MAX_VALUE until setStatus is called, which is the value getStatus
	 * documents for "no response".
	 */
	private int m_status = Integer.MAX_VALUE;

	@Override
	public void setHttpMethod(String method)
	{
		m_httpMethod = method;
	}

	public String getHttpMethod()
	{
		return m_httpMethod;
	}

	@Override
	public void setSetToSend(IWriteableSet set)
	{
		m_setToSend = set;
	}

	public IWriteableSet getSetToSend()
	{
		return m_setToSend;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}

	@Override
	public int getStatus()
	{
		return m_status;
	}

	protected void logJsonResponse(JsonNode node)
	{
		// The level is checked first, so the message, which calls getUrl and renders the whole
		// node, is built only when FINEST is enabled.
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "JSON response from " + getUrl() + " [status=" + m_status + "]: " + node);
		}
	}

	protected void logStringResponse(String response)
	{
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "Response from " + getUrl() + " [status=" + m_status + "]: " + response);
		}
	}

	@Override
	public abstract void appendQueryParams(Map<String, String> queryParams);

	@Override
	public abstract void appendHeader(String name, String value);
}
