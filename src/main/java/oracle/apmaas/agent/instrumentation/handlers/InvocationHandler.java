package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;

/**
 * What probes call on the agent runtime for each probed invocation: start and end of inbound requests and
 * outbound calls, the flow context that links them on a thread, and the context propagated to callees and back.
 * The runtime's one instance is handed out by the agent class loader.
 */
public interface InvocationHandler {

    /**
     * Each start is matched by the end call for the same info, which is where the handler finishes
     * its tracking state.
     */
    void handleInboundStart(InvocationInfo info);

    void handleInboundEnd(InvocationInfo info);

    void handleOutboundStart(InvocationInfo info);

    void handleOutboundEnd(InvocationInfo info);

    /** @return whether probes of this entry point are to report invocations now */
    boolean isEntryPointEnabled(EntryPoint entryPoint);

    // flow context: the inbound invocation the current thread is executing

    void writeFlowContext(InvocationInfo info);

    void refreshFlowContext(InvocationInfo info);

    InvocationInfo readFlowContext(InvocationInfo info);

    void clearFlowContext(InvocationInfo info);

    // propagation context: set before an inbound start, taken after an outbound start

    void setPropagationContext(PropagationInfo propInfo);

    /** Sets the context received from a remote caller in its wire (base64) form. */
    void setPropagationContext(String context);

    /**
     * This is the in-JVM form of the outbound context: the object itself, with no base64 round
     * trip.
     */
    PropagationInfo getUnserializedPropagationContext();

    /** @return the context for the callee of the outbound call just started, in its wire (base64) form */
    String getPropagationContext();

    // response context: taken after an inbound end, set before the caller's outbound end

    String getResponsePropagationContext();

    void setResponsePropagationContext(String context);
}
