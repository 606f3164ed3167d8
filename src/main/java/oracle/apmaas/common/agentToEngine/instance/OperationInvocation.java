package oracle.apmaas.common.agentToEngine.instance;

/**
 * An operation invocation of a call tree in general. The agent builds its own invocations; there the class is the
 * key under which the memory taken by invocations is accounted.
 */
public abstract class OperationInvocation extends OperationInvocationBase
{
}
