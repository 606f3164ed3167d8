package oracle.apmaas.agent.runtime.context;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * For multithreaded apps, we need to synchronize propagating context across threads.
 * This subclass makes it so that flow context ublocks can be interleaved across multiple threads.
 *
 */
public class SimulatorThreadBasedFlowContext extends SimulatorFlowContext {

    // handler logger
    protected static final Logger s_logger =
            Trace.getLogger(Trace.FunctionalArea.COMMON_HANDLER);

    public static SimulatorThreadBasedFlowContext getContext()
    {
        return (SimulatorThreadBasedFlowContext) GlobalDefinitions.getSimulatorRequestContext();
    }

    public SimulatorThreadBasedFlowContext(SingletonManager.PerInstanceCache cache) {
        super(cache);
        // Set in the body because field initializers, including the null for parentThread, run
        // right after super(). This thread's stacks are the fallback for peeks from threads with
        // none of their own.
        this.parentThread = Thread.currentThread();
    }

    // the parent thread will have it's origin, but child threads spawned out of this
    // won't have any initial values.
    private Thread parentThread = null;

    // one stack per thread; a thread that has no stack of its own when peeking
    // falls back to the parent thread's stack.
    private Map<Thread,ArrayDeque<InvocationInfo>> m_flowContext_map = new ConcurrentHashMap<Thread, ArrayDeque<InvocationInfo>>();
    private Map<Thread, ArrayDeque<InvocationInfo>> m_inboundContext_map = new ConcurrentHashMap<Thread, ArrayDeque<InvocationInfo>>();

    public void pushFlowContext(InvocationInfo info) {
        // switch threads if necc.
        ArrayDeque<InvocationInfo> flowContext = m_flowContext_map.get(Thread.currentThread());
        if (flowContext == null) {
            flowContext = new ArrayDeque<InvocationInfo>();
            // Get-then-put needs no atomic step because the key is the calling thread, so no other
            // thread writes the same key.
            m_flowContext_map.put(Thread.currentThread(), flowContext);

        }
        flowContext.push(info);
        s_logger.warning("pushFlowContext: " + info + "to: " + flowContext.hashCode());
    }

    public InvocationInfo peekFlowContext() {
        ArrayDeque<InvocationInfo> flowContext = m_flowContext_map.get(Thread.currentThread());
        // The fallback only reads the parent's stack; push and pop always act on the caller's own
        // stack, so a child never changes the parent's entries through these methods.
        if (flowContext == null) flowContext = m_flowContext_map.get(this.parentThread);
        return flowContext == null ? null : flowContext.peek();
    }

    public InvocationInfo popFlowContext() {
        ArrayDeque<InvocationInfo> flowContext = m_flowContext_map.get(Thread.currentThread());
        // Peeks before popping so the log shows the element about to be removed.
        s_logger.warning("popFlowContext: " + this.peekFlowContext() + "from: " + flowContext.hashCode());
        return flowContext.pop();
    }

    public void pushInvocationContext(InvocationInfo info) {
        // switch threads if necc.
        ArrayDeque<InvocationInfo> inboundContext = m_inboundContext_map.get(Thread.currentThread());
        if (inboundContext == null) {
            inboundContext = new ArrayDeque<InvocationInfo>();
            // Same per-thread creation as pushFlowContext; only the calling thread writes this
            // key.
            m_inboundContext_map.put(Thread.currentThread(), inboundContext);


        }
        s_logger.warning("pushInvocationContext: " + info + "to: " + inboundContext.hashCode());
        inboundContext.push(info);

    }

    public InvocationInfo popInvocationContext() {
        ArrayDeque<InvocationInfo> inboundContext = m_inboundContext_map.get(Thread.currentThread());
        s_logger.warning("popInvocationContext: " + this.peekInvocationContext() + "from: " + inboundContext.hashCode());
        return inboundContext.pop();
    }

    public InvocationInfo peekInvocationContext() {
        ArrayDeque<InvocationInfo> inboundContext = m_inboundContext_map.get(Thread.currentThread());
        // Same parent-thread fallback as peekFlowContext, read-only.
        if (inboundContext == null) inboundContext = m_inboundContext_map.get(this.parentThread);
        return inboundContext == null ? null : inboundContext.peek();
    }



}
