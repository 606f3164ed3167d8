package oracle.apmaas.common.agentToEngine.transport;

import java.util.Map;

import oracle.apmaas.common.agentToEngine.emaas.BaseService;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

import org.codehaus.jackson.JsonNode;

/**
 * One HTTP exchange, driven by a {@link BaseService}: set method and payload, set up the
 * connection to the service URL, add query parameters and headers, invoke, read the response,
 * close. A new instance is used for every call.
 */
public interface ITransportImplementation
{
	/** Sets the HTTP method ("GET" or "POST"); must be called before {@link #setupConnection}. */
	void setHttpMethod(String method);

	/** Sets the payload of a POST (null: no body); must be called before {@link #invoke}. */
	void setSetToSend(IWriteableSet set);

	/** Prepares the request to {@link BaseService#getBaseUrl()}, letting the service append its URL suffix. */
	void setupConnection(BaseService service) throws Exception;

	void appendPath(String toAppend);

	void appendQueryParams(Map<String, String> queryParams);

	/** Adds a request header; only effective after {@link #setupConnection}. */
	void appendHeader(String name, String value);

	/**
	 * Executes the request.
	 *
	 * @return true when an HTTP response was received (whatever its status)
	 */
	boolean invoke();

	/** Opens the response body for reading. */
	void setResponseStream();

	/** @return the HTTP status of the response, Integer.MAX_VALUE when there was none */
	int getStatus();

	String getResponseHeader(String headerName);

	JsonNode getResponseJsonNode();

	String getResponseString();

	/**
	 * Each instance serves a single exchange, so close ends its use.
	 */
	void close();

	/**
	 * BaseHttpTransport puts this URL into its FINEST response logs.
	 */
	String getUrl();

	int getReadBytesCount();

	int getSentBytesCount();

	int getSentTime();
}
