package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * One simulated request. A synchronous call keeps the caller's request instance, on whatever server the callee
 * runs; an asynchronous call starts a new one. The agent keeps its per-request context on the instance.
 */
public interface ISimulatedRequestInstance {

    Object getContextObject();

    /**
     * Stores the agent's per-request context. An asynchronous call starts a new instance, so the
     * callee does not share the caller's context.
     */
    void setContextObject(Object context);
}
