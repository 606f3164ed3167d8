package oracle.apmaas.common.agentToEngine.emaas;

/**
 * Result of a REST API call made through the service registry: HTTP status and body.
 */
public class RestClientResponse
{
	/**
	 * Set once in the constructor and never changed; nothing checks them.
	 */
	public final int status;
	public final String body;

	public RestClientResponse(int status, String body)
	{
		this.status = status;
		this.body = body;
	}
}
