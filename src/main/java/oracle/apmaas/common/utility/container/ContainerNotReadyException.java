package oracle.apmaas.common.utility.container;

/**
 * Thrown while creating a container information when the container cannot be described yet (still starting,
 * or its description cannot be read); the agent retries later.
 */
public class ContainerNotReadyException extends Exception
{
    /**
     * Fixed value, so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public ContainerNotReadyException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, e.g. the IOException of an unreadable properties file.
     */
    public ContainerNotReadyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
