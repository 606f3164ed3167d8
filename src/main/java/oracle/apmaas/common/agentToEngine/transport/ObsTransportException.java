package oracle.apmaas.common.agentToEngine.transport;

/**
 * Checked exception raised when observations cannot be handed to the service
 * (bad target URL, failed call).
 */
public class ObsTransportException extends Exception
{
	/**
	 * A fixed serial version, since the class adds no state to Exception.
	 */
	private static final long serialVersionUID = 1L;

	public ObsTransportException(String message)
	{
		super(message);
	}

	public ObsTransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
