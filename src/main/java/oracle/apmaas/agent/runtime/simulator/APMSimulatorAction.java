/*
 * Abstract base for instrumentation actions driven by the simulator API. Subclasses receive
 * callbacks for the start and end of a simulated request and for calls between simulated
 * operations. The entry point is fixed to SIMULATOR for every subclass.
 */
package oracle.apmaas.agent.runtime.simulator;

import oracle.apmaas.agent.instrumentation.actions.APMBaseAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

public abstract class APMSimulatorAction extends APMBaseAction{

    public APMSimulatorAction() {
        super();
    }
    
    /**
     * Only requestStart receives the simulated server.
     */
    public abstract void requestStart(ISimulatedServer server, ISimulatedRequestInstance requestInstance, ISimulatedOperation pathOperation );
    public abstract void requestEnd(ISimulatedRequestInstance requestInstance, ISimulatedOperation pathOperation, boolean error);
    public abstract void callStart(ISimulatedRequestInstance requestInstance, ISimulatedOperation caller, ISimulatedOperation callee, OperationRelationship relation);
    /**
     * Unlike callStart, this asynchronous variant receives the request instances of both the
     * caller and the callee.
     */
    public abstract void callAyncStart(ISimulatedRequestInstance callerInstance, ISimulatedRequestInstance calleeInstance, ISimulatedOperation caller, ISimulatedOperation callee,
                                       OperationRelationship relation);
    public abstract void callEnd(ISimulatedRequestInstance requestInstance, ISimulatedOperation caller, ISimulatedOperation callee, boolean error);

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.SIMULATOR;
    }
    
}
