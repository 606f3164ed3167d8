package oracle.apmaas.common.agentToEngine.emaas;

import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;

/**
 * Plain GET of a URL, keeping the response body as text.
 */
public class GetResponseFromUrl extends BaseService
{
	private String m_response;

	public GetResponseFromUrl(ITransportImplementation transport)
	{
		super(transport, "GET", null);
	}

	@Override
	protected void processResponse()
	{
		// Set only for status below 400. It is not cleared when a later call on this instance
		// fails.
		m_response = m_transport.getResponseString();
	}

	/** @return the body of the last successful call, null otherwise */
	public String getResponseString()
	{
		return m_response;
	}
}
