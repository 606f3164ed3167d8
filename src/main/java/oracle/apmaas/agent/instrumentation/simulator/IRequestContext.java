package oracle.apmaas.agent.instrumentation.simulator;

import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;

/**
 * The agent's context of one simulated request, bound to the thread for each event of that request (see
 * <code>GlobalDefinitions.setSimulatorContext</code>). It carries the propagation context handed from a caller
 * in the same simulation to the request, as an object.
 */
public interface IRequestContext {

    /**
     * Stores the context as an object, with no wire form; a second read returns null, so one
     * context starts at most one request.
     */
    void writeUnserializedPropagationContext(PropagationInfo propInfo);

    /**
     * @return the stored context, which is cleared by reading it; null if none
     */
    PropagationInfo readUnserializedPropagationContext();
}
