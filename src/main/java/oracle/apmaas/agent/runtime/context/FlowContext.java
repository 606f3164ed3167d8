package oracle.apmaas.agent.runtime.context;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * This class will be used to maintain a default per-thread request context.
 */
public class FlowContext {

    /**
     * Static, so every FlowContext instance shares the same slot; each thread sees only the value
     * it set itself.
     */
    private static ThreadLocal<InvocationInfo> s_defaultFlowContext = new ThreadLocal<InvocationInfo>();

    /**
     * Write specified context in a default location (can be later read via the
     * readFlowContext method
     *
     * @param info flow context to write
     */
    public void writeFlowContext(InvocationInfo info) {
        s_defaultFlowContext.set(info);
    }

    /**
     * Read the flow context from the default location of the current thread.
     *
     * @return flow context
     */
    public InvocationInfo readFlowContext() {
        return s_defaultFlowContext.get();
    }

    /**
     * Refresh the flow context with the supplied object
     *
     * @param info flow context
     */
    public void refreshFlowContext(InvocationInfo info) {
        s_defaultFlowContext.set(info);
    }

    /**
     * Clear flow context
     *
     * @param info flow context
     */
    public void clearFlowContext(InvocationInfo info) {
        // Clears only the current thread's slot; other threads keep their values.
        s_defaultFlowContext.set(null);
    }
}
