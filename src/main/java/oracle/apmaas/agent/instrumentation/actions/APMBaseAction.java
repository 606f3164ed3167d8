package oracle.apmaas.agent.instrumentation.actions;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

/**
 * Base of the probe actions: the code a probe runs at an instrumented point. An action reports invocations to
 * the runtime's invocation handler (the one instance the agent class loader hands out) and does so only while
 * its entry point is enabled.
 */
public abstract class APMBaseAction {

    /** The handler class all monitored requests go through. */
    protected static final String HANDLER_CLASS = "oracle.apmaas.agent.runtime.handler.BaseInvocationHandler";

    private final InvocationHandler m_handler;

    public APMBaseAction() {
        // The handler is looked up once, when the action is built; if that gives null, isEnabled
        // stays false for the life of this action and nothing is reported.
        m_handler = AgentClassLoader.getInvocationHandler(HANDLER_CLASS);
    }

    /**
     * @return the entry point whose enablement gates this action
     */
    public abstract EntryPoint getEntryPoint();

    /**
     * @return the invocation handler, or null if it could not be created
     */
    protected InvocationHandler getHandler() {
        return m_handler;
    }

    /**
     * @return whether this action is to report invocations now
     */
    protected boolean isEnabled() {
        // The null check comes first, so getEntryPoint is only asked when there is a handler. The
        // answer is fetched on every call rather than cached, so a change in the handler's answer
        // applies from the next invocation.
        return m_handler != null && m_handler.isEntryPointEnabled(getEntryPoint());
    }
}
