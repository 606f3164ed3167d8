package oracle.apmaas.common.agentToEngine.instance;

import java.util.List;

import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * A node of the call tree of a request instance: one invocation of an operation and the invocations it made.
 */
public interface IOperationInvocation
{
	/**
	 * @return the invocations made by this one, or null
	 */
	List<IOperationInvocation> getChildren();

	/**
	 * @return the id of the operation invoked
	 */
	RepositoryId getOperationId();

	/**
	 * @return the start time (ms) of the invocation
	 */
	long getLinkStartTime();

	/**
	 * @return the duration (ms) of the invocation
	 */
	int getLinkEndDelta();

	/**
	 * @return whether the invocation ended in a fault
	 */
	boolean getIsFault();
}
