package oracle.apmaas.common.agentToEngine.instance;

/**
 * Whether an operation invocation was called synchronously or asynchronously.
 */
public enum CallTypeEnum
{
	/**
	 * Two values: SYNC for a synchronous invocation, ASYNC for an asynchronous one.
	 */
	SYNC, ASYNC
}
