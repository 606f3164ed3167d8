/*
 * Unchecked exception that check() throws to stop agent start when a persisted identity does not
 * match the runtime values.
 */
package oracle.apmaas.agent.runtime.identity;

public class AgentIdentityException extends RuntimeException
{
    public AgentIdentityException()
    {
    }

    public AgentIdentityException(String message)
    {
        super(message);
    }

    public AgentIdentityException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AgentIdentityException(Throwable cause)
    {
        super(cause);
    }
}
