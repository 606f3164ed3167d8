package oracle.apmaas.common.utility;

/**
 * Process-wide agent facts and object helpers.
 */
public class ObjectUtil
{
    /** How the agent runs in this JVM. */
    public enum AgentType
    {
        /** Deployed in an application server (or a plain JVM) through instrumentation */
        WebLogicDeployedAgent,
        /** Driven by the test-apps simulator */
        SimulatedAgent
    }

    /**
     * volatile so that a type set on one thread is seen by others.
     */
    private static volatile AgentType s_agentType;

    public static void setAgentType(AgentType type)
    {
        s_agentType = type;
    }

    /**
     * @return the exception's text followed by the text of each of its causes
     */
    public static String getMessageWithCause(Exception e)
    {
        // String.valueOf gives the class name and message, e.g. "java.io.IOException: closed".
        StringBuilder sb = new StringBuilder(String.valueOf(e));
        Throwable cause = e.getCause();
        // At most 10 causes are appended. This also ends a cause chain that loops back on itself.
        for (int depth = 0; cause != null && depth < 10; depth++)
        {
            sb.append("; caused by: ").append(cause);
            cause = cause.getCause();
        }
        return sb.toString();
    }
}
