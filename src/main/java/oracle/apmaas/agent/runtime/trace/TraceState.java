/*
 * Names the events recorded in the propagation state dump; each record stores the constant's name,
 * which the writer thread maps back with valueOf, so renaming one changes the dump lines.
 */
package oracle.apmaas.agent.runtime.trace;

/**
 * Public trace states enable information reported with the
 * TracePropagationStates class (Propagation)
 *
 */
public enum TraceState{
    /**
     * Together with OutStartID, the only states whose invocation text includes the start time.
     */
    InStartID,
    InStartReadPropagation,
    InStartNewGlobalStart,
    InStartNewSrvRequestType,
    InStartNewAsyncRequestTypeAS,
    InStartDone,
    
    InEndNoOp,
    InEnd,
    /**
     * Only state whose metric text adds app server, database and external times.
     */
    InEndReqType,
    InEndReqTypeRoot,
    InEndReqTypeNode,
    
    OutStartNoOp,
    OutStartRemote,
    OutStartLocal,
    OutStartID,
    OutStartPropagateBuild,
    
    OutEndNoOp,
    OutEndPropagationGet,
    OutEndNode,
    OutEndLink,
    
    MetricUpdate,
    MetricReport,
    MetricSend

}
