package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * The agent's context of one simulated request, kept on the request instance. Besides the agent's own state it
 * holds a propagation context in its wire form: one received from outside the simulation before the request
 * starts, or the response context a callee sends back to its caller.
 */
public interface ISimulatorFlowContext {

    /**
     * Stores a context in wire form for the next read. Reading clears it, so each stored context
     * is read at most once.
     */
    void writePropagationContext(String context);

    /** @return the stored context, which is cleared by reading it; null if none */
    String readPropagationContext();
}
