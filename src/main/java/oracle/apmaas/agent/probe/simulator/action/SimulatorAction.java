package oracle.apmaas.agent.probe.simulator.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.agent.runtime.simulator.APMSimulatorAction;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

/**
 * The probe of the simulator: turns the events of simulated requests into invocation handler calls, as the
 * probes of a real server do for servlets, EJBs and client calls. The simulator's agent instance calls it with
 * the simulated JVM and the request's {@link SimulatorFlowContext} bound to the thread.
 * <ul>
 * <li>The request context keeps the request's inbound invocations (flow stack) and its pending outbound calls
 * (invocation stack), so requests may interleave on a thread. After each event the handler's flow context of the
 * thread is the request's current inbound invocation, which is what application code on that thread (the
 * application API) reaches.</li>
 * <li>The context an outbound start produces goes at once into the callee's request context: as is for a
 * synchronous {@link OperationRelationship#LOCAL} callee, which continues the caller's request type; through its
 * wire form for an asynchronous or {@link OperationRelationship#REMOTE} one, which starts a request type of its
 * own; it is dropped for an {@link OperationRelationship#EXTERNAL} callee. A request start hands the context
 * found in its request context to the handler. A synchronous remote caller does not know the callee's operation:
 * the callee's response context comes back through the shared request context.</li>
 * </ul>
 */
public class SimulatorAction extends APMSimulatorAction {

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.COMMON_HANDLER);

    public SimulatorAction() {
        super();
    }

    @Override
    public void requestStart(ISimulatedServer server, ISimulatedRequestInstance requestInstance, ISimulatedOperation pathOperation) {
        SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
        InvocationInfo info = describe(new InvocationInfo(), pathOperation);
        // the context the request was called with, from a caller in the simulation or received from outside it
        PropagationInfo propInfo = ctx.readUnserializedPropagationContext();
        String wireContext = ctx.readPropagationContext();
        if (isEnabled()) {
            InvocationHandler handler = getHandler();
            // The object context wins over the wire one; with neither, null is passed.
            if (propInfo == null && wireContext != null) {
                handler.setPropagationContext(wireContext);
            } else {
                handler.setPropagationContext(propInfo);
            }
            handler.handleInboundStart(info);
        }
        // Pushed even when not handled, so requestEnd always finds its start; processedStart then
        // stays false and the end is skipped.
        ctx.pushFlowContext(info);
        bindFlowContext(ctx);
    }

    @Override
    public void requestEnd(ISimulatedRequestInstance requestInstance, ISimulatedOperation pathOperation, boolean error) {
        SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
        // An end without a start is logged and ignored rather than popping another request's
        // invocation.
        if (ctx.peekFlowContext() == null) {
            s_logger.log(Level.WARNING, "Simulated request end of " + pathOperation.getOperationName() + " without a started request - ignored");
            return;
        }
        InvocationInfo info = ctx.popFlowContext();
        // Only starts the handler processed get an end.
        if (info.processedStart) {
            if (error) {
                info.isFault = true;
            }
            InvocationHandler handler = getHandler();
            handler.handleInboundEnd(info);
            // for a caller that did not know this operation: the response context goes back with the request
            String response = handler.getResponsePropagationContext();
            if (response != null) {
                // A synchronous caller shares this request context, so its callEnd reads this
                // response.
                ctx.writePropagationContext(response);
            }
        }
        bindFlowContext(ctx);
    }

    @Override
    public void callStart(ISimulatedRequestInstance requestInstance, ISimulatedOperation caller, ISimulatedOperation callee, OperationRelationship relation) {
        SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
        // A synchronous callee runs in the caller's request context, so that context also receives
        // the callee's context.
        startCall(ctx, ctx, callee, relation, false);
    }

    @Override
    public void callAyncStart(ISimulatedRequestInstance callerInstance, ISimulatedRequestInstance calleeInstance, ISimulatedOperation caller,
                              ISimulatedOperation callee, OperationRelationship relation) {
        // An asynchronous callee has its own request context, taken from its request instance.
        startCall(SimulatorFlowContext.getContext(), (SimulatorFlowContext) calleeInstance.getContextObject(), callee, relation, true);
    }

    @Override
    public void callEnd(ISimulatedRequestInstance requestInstance, ISimulatedOperation caller, ISimulatedOperation callee, boolean error) {
        SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
        if (ctx.peekInvocationContext() == null) {
            s_logger.log(Level.WARNING, "Simulated call end of " + callee.getOperationName() + " without a started call - ignored");
            return;
        }
        InvocationInfo out = ctx.popInvocationContext();
        String response = null;
        // Only a synchronous callee shares the context, so only it can leave a response here.
        if (!out.isAsynchronousCall) {
            // a context the callee did not take (it did not run) must not reach a later request
            ctx.readUnserializedPropagationContext();
            response = ctx.readPropagationContext();
        }
        if (out.processedStart) {
            if (error) {
                out.isFault = true;
            }
            InvocationHandler handler = getHandler();
            // Only a response actually written by the callee is handed to the handler.
            if (response != null) {
                handler.setResponsePropagationContext(response);
            }
            handler.handleOutboundEnd(out);
        }
        bindFlowContext(ctx);
    }

    /**
     * Starts an outbound call of the request of ctx and hands its propagation context to the callee's request
     * context.
     */
    private void startCall(SimulatorFlowContext ctx, SimulatorFlowContext calleeCtx, ISimulatedOperation callee, OperationRelationship relation, boolean async) {
        // Requests interleave on a thread, so the handler must see this request's inbound
        // invocation before the outbound start.
        bindFlowContext(ctx);
        InvocationInfo out = describe(new InvocationInfo(), callee);
        // Local calls and callees with no server carry no target host.
        if (relation != OperationRelationship.LOCAL && callee.getServer() != null) {
            out.targetHost = callee.getServer().getHostName();
        }
        if (async) {
            out.isAsynchronousCall = true;
        } else {
            out.isSynchronousCall = true;
            // a caller reaching another server only knows the address it calls
            out.unknownOperationName = (relation == OperationRelationship.REMOTE);
        }
        if (isEnabled()) {
            InvocationHandler handler = getHandler();
            handler.handleOutboundStart(out);
            if (out.processedStart) {
                if (relation == OperationRelationship.LOCAL && !async) {
                    // the callee continues the caller's request type, and finds its root through the context
                    calleeCtx.writeUnserializedPropagationContext(handler.getUnserializedPropagationContext());
                } else if (relation != OperationRelationship.EXTERNAL) {
                    // what the callee reads from the wire: its own copy, which its new request type may change
                    calleeCtx.writeUnserializedPropagationContext(PropagationContextProcessor.deserializePropagationContext(handler.getPropagationContext()));
                } else {
                    // The result is discarded, so an external callee gets no context.
                    handler.getUnserializedPropagationContext();
                }
            }
        }
        // Pushed even when not handled, so callEnd pops the matching call.
        ctx.pushInvocationContext(out);
    }

    /**
     * Makes the current inbound invocation of the request the handler's flow context of this thread (none if the
     * request is not monitored).
     */
    private void bindFlowContext(SimulatorFlowContext ctx) {
        InvocationHandler handler = getHandler();
        // With no handler, nothing is bound.
        if (handler != null) {
            InvocationInfo current = ctx.peekFlowContext();
            // Null is passed when the inbound invocation was not processed, so an unmonitored
            // invocation never becomes the flow context.
            handler.refreshFlowContext((current != null && current.processedStart) ? current : null);
        }
    }

    /**
     * Fills in and returns the same InvocationInfo.
     */
    private static InvocationInfo describe(InvocationInfo info, ISimulatedOperation op) {
        info.operationName = op.getOperationName();
        info.operationGenre = op.getOperationGenre();
        info.deploymentName = op.getDeploymentName();
        info.deploymentFileName = op.getDeploymentFileName();
        return info;
    }
}
