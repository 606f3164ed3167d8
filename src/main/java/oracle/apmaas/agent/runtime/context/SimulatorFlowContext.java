package oracle.apmaas.agent.runtime.context;

import java.util.ArrayDeque;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.instrumentation.simulator.IRequestContext;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatorFlowContext;

/**
 * This class will be used to maintain flow context between execution's of kiosk instructions
 * during the executing of a kiosk script. A second function is to
 * supply a context for the internal retrieval of the agent id and agent version key
 */
public class SimulatorFlowContext implements IRequestContext, ISimulatorFlowContext {

    // used to get agent key values in a cached manner
    SingletonManager.PerInstanceCache m_instanceCache;

    public static SimulatorFlowContext getContext()
    {
        // The cast throws ClassCastException if the registered context is of another type.
        return (SimulatorFlowContext) GlobalDefinitions.getSimulatorRequestContext();
    }

    public SimulatorFlowContext(SingletonManager.PerInstanceCache cache)
    {
        m_instanceCache = cache;
    }

    // Used to maintain a flow context
    private ArrayDeque<InvocationInfo> m_flowContext = new ArrayDeque<InvocationInfo>();

    /**
     * ArrayDeque as a stack: last pushed is peeked first; pushing null throws
     * NullPointerException.
     */
    public void pushFlowContext(InvocationInfo info) {
        m_flowContext.push(info);
    }

    public InvocationInfo peekFlowContext() {
        return m_flowContext.peek();
    }

    /**
     * Throws NoSuchElementException on an empty stack, whereas peek returns null.
     */
    public InvocationInfo popFlowContext() {
        return m_flowContext.pop();
    }

    // used to sync outbound and inbound requests
    private ArrayDeque<InvocationInfo> m_inboundContext = new ArrayDeque<>();

    // propagation info can be represented by a string (during deserialization from inbound connection)
    // or by an unserialized version
    private String propagationInfoString;
    private PropagationInfo propagationInfo;

    // simulated server associated with this context
    public ISimulatedServer m_server;

    /**
     * Push invocation info from an incoming HTTP request
     * @param info
     */
    public void pushInvocationContext(InvocationInfo info) {
        m_inboundContext.push(info);
    }

    /**
     * Pop invocation info from an incoming HTTP request
     */
    public InvocationInfo popInvocationContext() { return m_inboundContext.pop(); }

    /**
     * Peek invocation info from an incoming HTTP request
     */
    public InvocationInfo peekInvocationContext() { return m_inboundContext.peek(); }

    /**
     * Store off the propagation info as a string.
     * @param propInfo
     */
    @Override
    public void writePropagationContext(String propInfo) { this.propagationInfoString = propInfo;}

    /**
     * Retrieve string version of propagation info.
     * Once we get and use this, wipe it out - it's processed fresh each time.
     * @return the stored propagation info string, or null
     */
    @Override
    public String readPropagationContext() {
        // Reading clears the value, so a second read returns null until it is written again.
        String propInfo = this.propagationInfoString;
        this.propagationInfoString = null;
        return propInfo;
    }

    /**
     * Store off an unserialized version of propagation info.
     * @param propInfo
     */
    @Override
    public void writeUnserializedPropagationContext(PropagationInfo propInfo) { this.propagationInfo = propInfo;}

    /**
     * Retrieve unserialized version of propagation info, clearing it afterwards.
     * @return the stored propagation info, or null
     */
    @Override
    public PropagationInfo readUnserializedPropagationContext() {
        // Read-once like the string form: the stored object is cleared on read.
        PropagationInfo propInfo =this.propagationInfo;
        this.propagationInfo = null;
        return propInfo;
    }

    /**
     * Checks without clearing, unlike readUnserializedPropagationContext.
     */
    public boolean hasUnserializedContext() { return this.propagationInfo != null;}

    // one cache reference is used for both getAgentId and getAgentVersionKey
    public String getAgentId() {
        return this.m_instanceCache.agentIdKey.toJsonRep();
    }

    public String getAgentVersionKey() {
        return this.m_instanceCache.agentVersionKey.toJsonRep();
    }

    /**
     * Retrieve the operationId of the starting request for this kiosk script.
     * The starting request is taken from the top of the flow context stack
     * @return operation id (as json rep of internal object) of starting request, empty string otherwise.
     */
    public String getStartingRequestOperationId() {
        // Empty string when the flow stack is empty.
        String operationId = "";
        InvocationInfo pageInvocationInfo = this.peekFlowContext();
        if (pageInvocationInfo != null) {
            // Assumes operationId holds an ObjectId; any other type fails the cast.
            operationId = ((ObjectId) pageInvocationInfo.operationId).toJsonRep();
        }
        return operationId;
    }
}
