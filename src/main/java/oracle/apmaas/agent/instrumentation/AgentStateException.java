package oracle.apmaas.agent.instrumentation;

/**
 * The agent cannot work in its current state (e.g. its host or container cannot be identified).
 */
public class AgentStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public AgentStateException(String message) {
        super(message);
    }

    public AgentStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
