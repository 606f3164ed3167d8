package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * The agent of one simulated server. The simulator starts it, then reports the events of the simulated requests
 * that run on the server: a request starting and ending on one of its operations, and calls from one operation
 * to another starting (synchronously or asynchronously) and ending.
 */
public interface IAgentInstance {

    /** Starts the agent, or does nothing if it is started. */
    void startup();

    /**
     * Counterpart of startup.
     */
    void shutdown();

    /** @return whether the agent has started successfully */
    boolean isInitialized();

    /** A request starts on an operation of this server. */
    void opRequestStart(ISimulatedRequestInstance ins, ISimulatedOperation op);

    /** The request started on the operation ends; wasFault tells whether it ended in fault. */
    void opRequestEnd(ISimulatedRequestInstance ins, ISimulatedOperation op, boolean wasFault);

    /** An operation of this server, running for the request, calls another operation and waits for it. */
    void opCallStart(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship);

    /** An operation of this server calls another operation asynchronously: the callee runs as request asyncInst. */
    void opAsyncCallStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst, ISimulatedOperation caller, ISimulatedOperation called,
                          OperationRelationship callRelationship);

    /** The call made by the caller returns; wasFault tells whether it failed. */
    void opCallEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, boolean wasFault);
}
