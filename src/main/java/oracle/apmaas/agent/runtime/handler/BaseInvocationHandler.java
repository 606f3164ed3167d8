package oracle.apmaas.agent.runtime.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ErrorContext;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ResponsePropagationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.instrumentation.util.DmsUtil;
import oracle.apmaas.agent.runtime.context.FlowContext;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.agent.runtime.helper.DeploymentHelper;
import oracle.apmaas.agent.runtime.helper.OperationHelper;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.agent.runtime.instances.AgentOperationInvocation;
import oracle.apmaas.agent.runtime.instances.ThreadDeepdiveData;
import oracle.apmaas.agent.runtime.trace.TracePropagationStates;
import oracle.apmaas.agent.runtime.trace.TraceState;
import oracle.apmaas.common.agentToEngine.base.IRepositoryId;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.discovery.OperationMapping;
import oracle.apmaas.common.agentToEngine.instance.CallTypeEnum;
import oracle.apmaas.common.agentToEngine.instance.IInstanceMetaData;
import oracle.apmaas.common.agentToEngine.instance.IOperationInvocation;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;
import oracle.apmaas.common.agentToEngine.instance.OperationTierEnum;
import oracle.apmaas.common.agentToEngine.instance.RawErrorDetailData;
import oracle.apmaas.common.agentToEngine.instance.SamplingReasonEnum;
import oracle.apmaas.common.agentToEngine.metrics.MetricInfo;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.security.CryptoProvider;

/**
 * This invocation handler provides the base functionality necessary for
 * invocation handler implementations. Start processing and end processing for
 * each inbound or outbound call is provided here.
 */
public class BaseInvocationHandler implements InvocationHandler {
    protected final static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.COMMON_HANDLER);

    /**
     * Please see {@link DynamicPropertyBoolean} for how dynamic properties are managed.
     */
    private static DynamicPropertyBoolean s_logStates = new DynamicPropertyBoolean(
                                                    "oracle.apmaas.agent.handler.dumpStates");

    
    // If set to true all observed executions will be logged. This is used by post processing tooling
    private final static boolean s_logAllInstance = GlobalDefinitions.getBoolean("oracle.apmaas.agent.allInstancesLog", false); 
    
    /**
     * Upper bound on a computed self time. It is compared with differences of
     * System.currentTimeMillis values, so it is in milliseconds, and the default 10 * 60 * 1000 is
     * 600000 ms. handleInboundEnd logs any larger self time and clamps it to this value.
     */
    private static DynamicPropertyInt s_selftimeThreshold = new DynamicPropertyInt(
                                                    "oracle.apmaas.agent.selftimeThreshold",
                                                    10 * 60 * 1000);

    /**
     * Receives one INFO line per finished inbound call, formatted as
     * genre:ecid:elapsedMillis:operationName, but only when s_logAllInstance is set and this
     * logger is non-null.
     */
    private static Logger OPS_LOGGER = Trace.getOperationsLogger();
    
    // static counter to monitor the number of started and not yet finished call trees
    private static final AtomicInteger s_startedCallTree = new AtomicInteger();

    /**
     * This method encapsulates the processing the invocation handler needs to
     * take place when it detects the start of a in inbound call. It sets up our
     * process metrics and instance data and ensures that the correct Operation
     * Id has been established.
     * 
     * @param invInfo
     *            the context for this inbound invocation. This is set up by the
     *            concrete invocation handler based on the signatures and return
     *            values of the methods being probed
     */
    @Override
    public final void handleInboundStart(InvocationInfo invInfo) {
        // Either field is enough: a cached operationId skips computation, while a name lets
        // computeOperationId build one. With neither, nothing is tracked and processedStart stays
        // false, so the matching handleInboundEnd only logs a warning. The Exception is created
        // only to carry the probe's stack trace into the FINE log.
        if (invInfo.operationName == null && invInfo.operationId == null) {
            s_logger.log(Level.FINE, "handleInboundStart called with neither operationName nor cached operationId - skipping invocation",
                         new Exception("Missing operationName from probe invocation: " + invInfo));
            return;
        }
        // Counted once for every call that passed the guard, however the call is classified below.
        ObservationMetricCollector.incObservationStartCount(invInfo.operationGenre);

        // check if a start time is override
        if (invInfo.startTimeOverride > 0)
        {
            // The override is consumed: resetting it to 0 keeps a reused InvocationInfo from
            // taking the same start time again. Zero or a negative value means no override.
            invInfo.startTime = invInfo.startTimeOverride;
            invInfo.startTimeOverride = 0;
        }
        else
        {
            invInfo.startTime = System.currentTimeMillis();
        }

        // The agent id identifies this server; it is compared with the propagated serverId to
        // detect calls that crossed servers, and it becomes the serverId of new contexts.
        SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();
        ObjectId agentId = pic.agentIdKey;
        ObjectId agentVersionKey = pic.agentVersionKey;
        
        // ensure the deployment container is recorded
        processDeploymentDiscovery(invInfo);
        
        //Ensure that an Operation Id has been established for this call. If it hasn't, build it based on the call type
        if (invInfo.operationId == null) {
        	// false marks the call as local, while handleOutboundStart passes true when a target
        	// host is known.
        	OperationHelper.computeOperationId(invInfo, false);
        }

        if ( s_logStates.value ) {
            TracePropagationStates.recordState(TraceState.InStartID, this, invInfo, agentId.getRepositoryId());
        }

        //Read the PropagationInfo. If our caller is another agent.  This propagationInfo will have been set.  If we
        //don't have a caller, this will return as null
        PropagationInfo propInfo = readPropagationContext();

        // readPropagationContext has already cleared the thread local, so another inbound start on
        // this thread sees no context unless one is written again.
        if ( s_logStates.value ) {
            TracePropagationStates.recordState(TraceState.InStartReadPropagation, this, invInfo, propInfo);
        }

        if (s_logger.isLoggable(Level.FINE)) {
        	s_logger.log(Level.FINE, "handleInboundStart called with invocationInfo: " + invInfo + " - propagationInfo is: " + propInfo);
        }

        // isRequestStart makes this call a request-type root with its own instance, isGlobalStart
        // marks the first call of the whole flow, and isAsync makes the root invocation ASYNC.
        boolean isRequestStart = false;
        boolean isGlobalStart = false;
        boolean isAsync = false;
        // begin to track request
        byte[] tenantId = SingletonManager.getInstanceCache().tenantId;
        // it's a new request type if
        // 1) propagation is across servers OR
        // 2) the previous operation in the call graph is an asynchronous call OR
        //    the propagation happened from a thread which is different from the current thread
        
        // This code block determines whether the current operation is the first operation
        // to be probed within a request.  The code relies on the fact that if we have been
        // probed within a request that the inbound invInfo.propInfo would have been set.
        // If we don't have an inbound.propInfo, then this inbound operation is going to be
        // the start of a request.
        
        if (propInfo != null && CryptoProvider.equalsWithSHA1(propInfo.tenantId, tenantId) &&
            (!RepositoryId.compare(((ObjectId)propInfo.globalStartId).getRepositoryId(), ((ObjectId)invInfo.operationId).getRepositoryId()) ||
             !RepositoryId.compare(((ObjectId)propInfo.callerId).getRepositoryId(), ObjectId.UNKNOWN_OPERATION_ID.getRepositoryId()))) {
            // Reaching here means the context came from the same tenant and either names another
            // global start operation or a known caller. A synchronous, same-thread or cross-server
            // call continues the caller's flow and starts a new request type only when the server
            // differs. For example, a caller that set threadId 12 and a callee running on thread
            // 12 of the same server stay in one request type. A call flagged asynchronous on
            // either side, or a same-server call on another thread without the synchronous flag,
            // takes the else branch.
            if ( !propInfo.isCallAsynchronous() && 
                 !invInfo.isAsynchronousCall && 
                 ( propInfo.threadId == 0 || 
                   propInfo.isCallSynchronous() ||
                   propInfo.threadId == Thread.currentThread().getId()  ||
                   !RepositoryId.compare(getRepId(propInfo.serverId), agentId.getRepositoryId())) ) {
                // handleOutboundStart sets no threadId for remote targets, so such calls pass the
                // check above and are split off here because their serverId names another agent.
                if (!RepositoryId.compare(getRepId(propInfo.serverId), agentId.getRepositoryId()) ) {
                    isRequestStart = true;
                  
                    if (s_logger.isLoggable(Level.FINE)) {
                    	s_logger.log (Level.FINE, "handleInboundStart starts a new requestType - crossing servers: propagatedServerId= " + propInfo.serverId + " localServerId=" + agentId);
                    }
                    if ( s_logStates.value ) {
                        TracePropagationStates.recordState(TraceState.InStartNewSrvRequestType, this, invInfo);
                    }
                }
            } else {
            	// If the outbound arrived via a different thread, we will start a new request
            	// as the previous request was asynchronous
                isRequestStart = true;
                isAsync = true;
                if ( s_logStates.value ) {
                    TracePropagationStates.recordState(TraceState.InStartNewAsyncRequestTypeAS, this, invInfo);
                }
            }
            // Synthetic dye settings are carried over only when a usable propagated context was
            // found.
            SingletonManager.getSyntheticDyeManager().prepareDyeConfigInboundInvInfo(invInfo, propInfo);
        } else {
        	// If we do not have an inbound Propagation Info, this is the first operation in a request.  Therefore,
        	// we want to start a new request and set the propInfo on the invInfo so we can propagate when we call
        	// another agent.
            if (propInfo == null || !CryptoProvider.equalsWithSHA1(propInfo.tenantId, tenantId)) {
                propInfo = new PropagationInfo();
                propInfo.globalStartId = invInfo.operationId;
                propInfo.callerId = ObjectId.UNKNOWN_OPERATION_ID;
                propInfo.serverId = agentId;
                propInfo.tenantId = tenantId;


                // The global seed is copied into every outbound context of the flow, while the
                // local seed is set again for each outbound leg unless overridden.
                PropagationContextProcessor.setInstanceGlobalSeedValue(propInfo);
                PropagationContextProcessor.setInstanceLocalSeedValue(propInfo);
            }
            isRequestStart = true;
            isGlobalStart = true;
            if ( s_logStates.value ) {
                TracePropagationStates.recordState(TraceState.InStartNewGlobalStart, this, invInfo);
            }
        } 

        // Must run before the block below. createInstance derives instance ids from propInfo while
        // requestTypeId still holds the caller's value, and putRequestRoot advances the local key
        // used to build the root map key.
        processInstanceInboundStart(isRequestStart, propInfo, agentId, agentVersionKey, invInfo, isAsync, isGlobalStart);

        if (isRequestStart) {
        	// Read before overwriting: for a propagated start, propInfo.requestTypeId is still the
        	// caller's request type, which becomes callerRequestTypeId. A global start has no
        	// caller request type.
        	invInfo.callerRequestTypeId = isGlobalStart ? ObjectId.UNKNOWN_OPERATION_ID : propInfo.requestTypeId;
            // From here on, outbound calls of this flow propagate this operation as their request
            // type and the local agent as their server.
            propInfo.requestTypeId = invInfo.operationId;
            propInfo.serverId = agentId;
            // Paired with the decrement in handleInboundEnd for request roots, so the reported
            // value counts call trees started and not yet finished.
            ObservationMetricCollector.reportStartedCallTreeInfo(s_startedCallTree.incrementAndGet());
        }

        // Reset so that outbound times added by handleOutboundEnd start from zero for this call.
        invInfo.totalOutboundResponseTime = 0;
        invInfo.propagationInfoRef = propInfo; // make sure this is updated even though we have not change it.
        // rootInfo is null when a continuation could not locate its root. Otherwise the root's
        // node count and depth grow here and the depth shrinks again at inbound end, so
        // callTreeMaxDepth keeps the deepest nesting seen.
        if (invInfo.rootInfo != null) {
            invInfo.rootInfo.syncPoint();
            invInfo.rootInfo.callTreeNodes++;
            invInfo.rootInfo.callTreeDepth++;
            if (invInfo.rootInfo.callTreeMaxDepth < invInfo.rootInfo.callTreeDepth) {
                invInfo.rootInfo.callTreeMaxDepth = invInfo.rootInfo.callTreeDepth;
            }
        }
        // Set only after all setup, so end handlers ignore calls whose start returned early or
        // threw.
        invInfo.processedStart = true;
        if ( s_logStates.value ) {
            TracePropagationStates.recordState(TraceState.InStartDone, this, invInfo, propInfo);
        }      
        // Written last so that outbound calls on this thread find this invocation as their parent
        // through readFlowContext.
        writeFlowContext(invInfo);
    }

    /**
     * A null id raises NullPointerException, and an id that is not an IRepositoryId raises
     * ClassCastException.
     */
    public static RepositoryId getRepId(Object id)
    {
        return ((IRepositoryId)id).getRepositoryId();
    }

    /**
     * This method encapsulates the processing the invocation handler needs to
     * take place when it detects the end of an inbound call. It records our
     * metrics and instance data for the call.
     * 
     * @param invInfo
     *            the context for this inbound invocation. This is set up by the
     *            concrete invocation handler based on the signatures and return
     *            values of the methods being probed
     */
    @Override
    public final void handleInboundEnd(InvocationInfo invInfo) {
        // The finally block removes the request root and clears the flow context once the start
        // was processed, even if end processing throws.
        try {
            // A call whose start was skipped or failed registered no root and wrote no flow
            // context, so the finally block does nothing for it either.
            if ((invInfo == null) || (invInfo.processedStart == false)) {
                if ( s_logStates.value ) {
                    TracePropagationStates.recordState(TraceState.InEndNoOp, this, invInfo);
                }

                //TODO We should eventually upgrade this WARNING to SEVERE 
                s_logger.log (Level.WARNING, "Inbound start processing didn't complete for  " + invInfo + " - the end processing is therefore ignored"); 
                return;
            }
            if (invInfo.monitoredHttpURLConnections != null) {
                invInfo.monitoredHttpURLConnections.clear();
                invInfo.monitoredHttpURLConnections = null;
            }
            if (invInfo.rootInfo != null) {
                invInfo.rootInfo.syncPoint();
            }

            // retrieve propagation information from invocation information.
            PropagationInfo propInfo = (PropagationInfo) invInfo.propagationInfoRef;

            // apply a renamed operation if no outbound calls were made yet
            if (!invInfo.madeOutboundCalls && invInfo.newOperationName != null) {
                // A rename is applied only while no outbound call was made, because each outbound
                // start has already sent the old id as callerId. The request type id, and then the
                // global start id, follow the rename only if they held the old id, as for a
                // request root that was also the global start.
                Object inboundOperationId = invInfo.operationId;
                invInfo.operationName = invInfo.newOperationName;
                OperationHelper.computeOperationId(invInfo, false);
                if (propInfo.requestTypeId.equals(inboundOperationId)) {
                    propInfo.requestTypeId = invInfo.operationId;
                    if (propInfo.globalStartId.equals(inboundOperationId)) {
                        propInfo.globalStartId = invInfo.operationId;
                    }
                }
            }
            
            //Send discovery info for this inbound request if necessary
            boolean requestRoot = (invInfo.requestTypeRootInfoKey != null);
            OperationHelper.sendDiscoveryInfo (invInfo, requestRoot, false);

            if (s_logStates.value) {
                TracePropagationStates.recordState(TraceState.InEnd, this, invInfo, propInfo);
            }

            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "handleInboundEnd called with invocationInfo: " + invInfo + " - propagationInfo is: " + propInfo);
            }

            // if the callee was unknown to the caller, the operation id is used as callee id
            // and sent back through the response propagation context
            if ( propInfo.isUnknownCalleeId() )  {
                propInfo.calleeId = invInfo.operationId;
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, "propagation info's callee id is unknown, use operation id as callee id");
                }
                ResponsePropagationInfo responsePropInfo = new ResponsePropagationInfo();
                responsePropInfo.setCalleeId(invInfo.operationId);
                writeResponsePropagationContext(responsePropInfo);
            }

            //If we have an operation mapping read a propagated alias operation id for the operation, send an operation mapping notification.
            if (propInfo.callerId != null &&
                propInfo.calleeId != null &&
                !RepositoryId.compare(getRepId(propInfo.calleeId), getRepId(invInfo.operationId)) &&
                SingletonManager.getKeyMapManager().isMappingNotificationRequired(((ObjectId)invInfo.operationId), getRepId(propInfo.calleeId))) {
            	
            	// Sent when the caller propagated a callee id that differs from the id computed
            	// here and the key map manager asks for it, so that the caller's alias is linked
            	// to this operation's id.
            	OperationMapping om = new OperationMapping();
            	
            	om.setId(getRepId(invInfo.operationId));
            	om.setAliasId(getRepId(propInfo.calleeId));
            	
            	SingletonManager.getSender().add(om);
            	
                if (s_logger.isLoggable(Level.FINE)) {
                	s_logger.log (Level.FINE, "handleInboundEnd sending operation mapping with id: "  + om.getId() + " and alias id:" + om.getAliasId());
                }
            }

            // check if a end time is overrided
            long endTime = 0;
            // Same one-shot override rule as for the start time.
            if (invInfo.endTimeOverride > 0)
            {
                endTime = invInfo.endTimeOverride;
                invInfo.endTimeOverride = 0;
            }
            else
            {               
                endTime = System.currentTimeMillis();
            }
            
            // With a non-abridged instance, the summed outbound time is replaced by the merged
            // duration of child links that started at or after this call began, so overlapping
            // parallel calls are not counted twice. Otherwise the plain sum from handleOutboundEnd
            // is kept.
            if (invInfo.rootInfo != null && invInfo.rootInfo.instance != null) 
            {                
                AgentInstanceSample rootInstance = (AgentInstanceSample)invInfo.rootInfo.instance;
                if (!rootInstance .getIsAbridged())
                {
                	// The outbound response time is computed from the overlapping link times of the child
                	// invocations that started after this inbound call. It is stored in the invInfo used in the end method.
                    IOperationInvocation thisOperationInvocation = rootInstance.currentChild();
                    if (thisOperationInvocation != null) {                      
                        List<IOperationInvocation> childrenOperations = thisOperationInvocation.getChildren();
                        
                        if (childrenOperations != null && !childrenOperations.isEmpty()) {
                            List<IOperationInvocation> filteredOperations = filterOperationList(childrenOperations,invInfo);
                            long overlappedOutboundResponseTime = computeOutboundProcessing(filteredOperations);
                            invInfo.totalOutboundResponseTime = overlappedOutboundResponseTime;
                        }
                    }
                }
            }


            // Example: a start of 1000, an end of 1500 and 300 ms of outbound time give a self
            // time of 200.
            long selfTime = endTime - invInfo.startTime - invInfo.totalOutboundResponseTime;

            // An outbound total larger than the elapsed time gives a negative value. For instance,
            // two unmerged overlapping calls of 300 ms each inside a 500 ms call give 500 - 600 =
            // -100.
            if (selfTime < 0)
            {
                s_logger.log(Level.WARNING, "Calculated self time is negative.  Setting self-time to 0 instead. " +
                                            "[operationGenre=" + invInfo.operationGenre + "]" +
                                            "[operationName=" + invInfo.operationName + "]" +
                                            "[startTime=" + invInfo.startTime + "]" +
                                            "[endTime=" + endTime + "]" +
                                            "[totalOutboundResponseTime=" + invInfo.totalOutboundResponseTime + "]" +
                                            "[selfTime=" + selfTime + "]");
                selfTime = 0;
            }
            
            // After both checks selfTime lies between 0 and the threshold, which keeps the int
            // casts in processInstanceInboundEnd in range.
            if (selfTime > s_selftimeThreshold.value)
            {
                s_logger.log(Level.INFO, "Calculated self time is larger than its threshold. " +
                                            "[operationGenre=" + invInfo.operationGenre + "]" +
                                            "[operationName=" + invInfo.operationName + "]" +
                                            "[startTime=" + invInfo.startTime + "]" +
                                            "[endTime=" + endTime + "]" +
                                            "[totalOutboundResponseTime=" + invInfo.totalOutboundResponseTime + "]" +
                                            "[selfTime=" + selfTime + "]" +
                                            "[threshold=" + s_selftimeThreshold + "]");
                selfTime = s_selftimeThreshold.value;
            }
            
            
            // Receives the clamped self time, while getRootMetricInfo below computes its own self
            // time from start, end and outbound total.
            processInstanceInboundEnd(invInfo, endTime, selfTime);

            //If this is the request type root operation, update metrics and decrement the count of started call trees
            if (requestRoot) {
                // Only request roots feed request-type metrics and call tree statistics.
                MetricInfo metricInfo = getRootMetricInfo(propInfo, invInfo, endTime);
                if (s_logStates.value) {
                    TracePropagationStates.recordState(TraceState.InEndReqType, this, metricInfo);
                }
                SingletonManager.getMetricProcessor().updateRequestTypeMetric(metricInfo);
                ObservationMetricCollector.incRequestMetricCount();
                ObservationMetricCollector.reportCallTreeInfo(invInfo.rootInfo.callTreeNodes,
                                                             invInfo.rootInfo.callTreeMaxDepth);
                s_startedCallTree.decrementAndGet();
            }
            // Paired with the depth increment in handleInboundStart.
            invInfo.rootInfo.callTreeDepth --;
            invInfo.rootInfo.syncPoint();

            // The logged elapsed time is the raw end minus start, not the self time.
            if (s_logAllInstance && OPS_LOGGER != null) {
                long elapsedTime = endTime - invInfo.startTime;
                OPS_LOGGER.log(Level.INFO,invInfo.operationGenre + ":" + DmsUtil.getActiveEcid() + ":" + elapsedTime + ":" + invInfo.operationName);
            }
        } finally {
            if ( invInfo != null && invInfo.processedStart ) {

                //If this is the request type root operation, remove it from the map of active request type root invocations
                if (StringUtil.isNotEmpty(invInfo.requestTypeRootInfoKey)) {
                    removeRequestRoot(invInfo.requestTypeRootInfoKey);
                }
                // An overridable hook; the default only forwards to clearFlowContext.
                innerClearFlowContext(invInfo);
            }
        }
    }

    /**
     * Keeps only child links that started at or after this inbound call's start, so earlier
     * children stay out of the outbound overlap total.
     */
    private List<IOperationInvocation> filterOperationList(List<IOperationInvocation> opList,
                                                             InvocationInfo invInfo) {
        List<IOperationInvocation> result = new ArrayList<IOperationInvocation>();
        for (IOperationInvocation operationInvocation: opList) {
            if (operationInvocation.getLinkStartTime() >= invInfo.startTime) {
                result.add(operationInvocation);
            }
        }
        return result;
    }

    /**
     * Merges the child link intervals and returns the summed length of their union. Example: links
     * [0,10], [5,20] and [30,40] are already sorted, merge into [0,20] and [30,40], and return 20
     * + 10 = 30. An empty or null list returns 0, and a single link returns its own link end
     * delta. Elements must be AgentOperationInvocation, otherwise toArray throws
     * ArrayStoreException.
     */
    protected long computeOutboundProcessing(List<IOperationInvocation> opList) {
        // compute total processing time of all inbound respond time in the same thread of the
        // current inbound processing, consider processing overlap.
        // shall we consider overlap (across different thread) when compute outbound processing 
        // time for self-time?
        long totalInboundResponseTime = 0;
        if (opList == null || opList.isEmpty()) {
            return totalInboundResponseTime;
        }
        AgentOperationInvocation[] list = opList.toArray(new AgentOperationInvocation[opList.size()]);
        if (list.length == 1) {
            return list[0].getLinkEndDelta();
        }

        // sort list/array
        boolean sorted = false;
        // Sorts the array by link start time, repeating passes of adjacent swaps until a pass
        // swaps nothing. Sorting the array leaves the order of the passed list untouched.
        while (!sorted) {
            sorted = true;
            int jj = list.length;
            for (int ii = 0; ii < jj - 1; ii++) {
                if (list[ii].getLinkStartTime() > list[ii + 1].getLinkStartTime()) {
                    AgentOperationInvocation tmp = list[ii];
                    list[ii] = list[ii + 1];
                    list[ii + 1] = tmp;
                    sorted = false;
                }
            }
        }

        // [currentStart, currentEnd] is the interval being merged. Each next link either overlaps
        // it and may extend its end, or starts after a gap and closes it.
        long currentStart = list[0].getLinkStartTime();
        long currentEnd = list[0].getLinkEndTime();
        int jj = list.length;
        for (int ii = 0; ii < jj - 1; ii++) {
            long nextStart = list[ii + 1].getLinkStartTime();
            long nextEnd = list[ii + 1].getLinkEndTime();
            // A gap: the closed interval's length is added and the next link opens a new interval.
            // A link that starts exactly at currentEnd counts as overlapping.
            if (currentEnd < nextStart) {
                totalInboundResponseTime += currentEnd - currentStart;
                currentStart = nextStart;
                currentEnd = nextEnd;
            } else if (currentEnd < nextEnd) {
                currentEnd = nextEnd;
            }
        }
        // resolution for the last pair
        currentEnd = (list[list.length - 1].getLinkEndTime() < currentEnd) ?
                currentEnd :
                list[list.length - 1].getLinkEndTime();
        // The last open interval is never closed inside the loop, so its length is added here; in
        // the example, [30,40] adds 10.
        totalInboundResponseTime += currentEnd - currentStart;
        return totalInboundResponseTime;
    }

    /**
     * This method should be invoked at the end of processing of inbound
     * requests.
     * 
     * @param info
     *            the context for this inbound invocation. This is set up by the
     *            concrete invocation handler based on the signatures and return
     *            values of the methods being probed
     */
    protected void innerClearFlowContext(InvocationInfo info) {
        clearFlowContext(info);
    }

    /**
     * This method encapsulates the processing the invocation handler needs to
     * take place when it detects the start of an outbound call. It sets up our
     * process metrics and instance data and ensures that the correct Operation
     * Id has been established.
     * 
     * @param invInfo
     *            the context for this outbound invocation. This is set up by
     *            the concrete invocation handler based on the signatures and
     *            return values of the methods being probed
     */
    public final void handleOutboundStart(InvocationInfo invInfo) {

        // Counted even when the call is later ignored for lack of a parent.
        ObservationMetricCollector.incObservationStartCount(invInfo.operationGenre);

        // obtain propagation information from thread context.

        InvocationInfo inboundInvInfo = readFlowContext(invInfo);
        // Without a parent, the probe may supply a dummy caller. handleInboundStart on it writes
        // the flow context, so the second read finds it, and handleOutboundEnd later closes it
        // with handleInboundEnd.
        if (inboundInvInfo == null) {
            // The probe needs to construct a dummy parent
            if (invInfo.dummyCallerCreator != null) {
                invInfo.dummyCaller =
                        invInfo.dummyCallerCreator.create(invInfo);
                handleInboundStart(invInfo.dummyCaller);
                inboundInvInfo = readFlowContext(invInfo);
            }
        }
        // processedStart stays false, so the matching handleOutboundEnd returns without tracking
        // anything.
        if (inboundInvInfo == null) {
            // do not track action or connection open if there is no upstream
            // request (e.g.: Message Producer without outside incoming message
            // flow).
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "No upstream request, ignoring outbound call for: " + invInfo);
            }
            if ( s_logStates.value ) {
                TracePropagationStates.recordState(TraceState.OutStartNoOp, this, invInfo);
            }
            return;
        }
        invInfo.inboundInvInfo = inboundInvInfo;
        invInfo.inboundInvInfo.rootInfo.syncPoint();

        // madeOutboundCalls blocks later renames in handleInboundEnd and setTxName, and
        // hasUnfinishedOutboundCall stays set until handleOutboundEnd clears it.
        inboundInvInfo.madeOutboundCalls = true;
        inboundInvInfo.hasUnfinishedOutboundCall = true;

        // check if a start time is override
        if (invInfo.startTimeOverride > 0) {
            invInfo.startTime = invInfo.startTimeOverride;
            invInfo.startTimeOverride = 0;
        } else {
            invInfo.startTime = System.currentTimeMillis();
        }

        // Only local calls carry the thread id; the receiving handleInboundStart compares it with
        // its own thread to tell same-thread calls from asynchronous hops.
        boolean propagateThread = true;

        // identified remote call
        if (StringUtil.isNotEmpty(invInfo.targetHost)) {

            propagateThread = false;
            // Remote targets get a placeholder deployment before discovery runs.
            unknownDeployment(invInfo); // assign to unknown deployment
            if (s_logStates.value) {
                TracePropagationStates.recordState(TraceState.OutStartRemote, this);
            }
        } else {
            if (s_logStates.value) {
                TracePropagationStates.recordState(TraceState.OutStartLocal, this);
            }
        }

        // ensure the deployment container is recorded
        processDeploymentDiscovery(invInfo);

       //If we don't already have an Operation Id, compute one
       if (invInfo.operationId == null) {
           // The flag is true for remote targets, the same value handleOutboundEnd passes when it
           // recomputes the id after a rename.
           OperationHelper.computeOperationId(invInfo, StringUtil.isNotEmpty(invInfo.targetHost));
       }

       if ( s_logStates.value ) {
           TracePropagationStates.recordState(TraceState.OutStartID, this, invInfo);
       }


       //create the propagation info object so it can be propagated to our callee agent
        PropagationInfo propInfo = new PropagationInfo();

        SingletonManager.getSyntheticDyeManager().prepareDyeConfigOutboundPropInfo(propInfo, invInfo);
        
        // Both flags can be set. The callee's handleInboundStart tests the asynchronous flag
        // first, so that flag wins.
        if (invInfo.isAsynchronousCall) {
            propInfo.setCallIsAsynchronous();
        }
        if (invInfo.isSynchronousCall) {
            propInfo.setCallIsSynchronous();
        }
        if (propagateThread) {
            propInfo.threadId = Thread.currentThread().getId();
        }
        // Copy or set the appropriate values from the inbound Invocation info into the propagation info
        PropagationInfo inboundPropInfo = (PropagationInfo)(inboundInvInfo.propagationInfoRef);

        if (s_logger.isLoggable(Level.FINE)) {
        	s_logger.log (Level.FINE, "handleOutboundStart called with info: " + invInfo + " inboundPropagationInfo is - " + inboundPropInfo );
        }

        // The other ids come from the parent's context, which handleInboundStart points at this
        // server and the current request type on each request start.
        propInfo.tenantId = SingletonManager.getInstanceCache().tenantId; // tenantId is always the local one;
        propInfo.serverId = inboundPropInfo.serverId;
        propInfo.globalStartId = inboundPropInfo.globalStartId;
        propInfo.requestTypeId = inboundPropInfo.requestTypeId;
        propInfo.instanceGlobalSeedValue = inboundPropInfo.instanceGlobalSeedValue;
        propInfo.operationInvocationHandle =  inboundPropInfo.operationInvocationHandle;


        // An override pins the local seed; otherwise setInstanceLocalSeedValue sets one for this
        // leg.
        if (invInfo.instanceLocalSeedValueOverride != null) {
            propInfo.instanceLocalSeedValue = invInfo.instanceLocalSeedValueOverride;
        } else {
           PropagationContextProcessor.setInstanceLocalSeedValue(propInfo);
        }

        propInfo.isV1Compatible = inboundPropInfo.isV1Compatible;

        //This becomes the callerId for the operation properties of the outbound action
        //which we'll send to the target agent.
        propInfo.callerId = inboundInvInfo.operationId;
        // The locally computed id is still sent as callee id, and the unknown flag asks the callee
        // to report its own id back.
        if ( invInfo.unknownOperationName ) {
            propInfo.setUnknownCalleeId();
        } 
        propInfo.setCalleeId( invInfo.operationId );

        // Runs before the context is published, so the context already holds the weak reference to
        // the request root that an in-process callee uses.
        processInstanceOutboundStart(invInfo, propInfo);

        // Stored in a thread local, where an in-process callee on this thread consumes it in
        // handleInboundStart or the probe serializes it with getPropagationContext.
        writePropagationContext(propInfo);

        if ( s_logStates.value ) {
            TracePropagationStates.recordState(TraceState.OutStartPropagateBuild, this, invInfo, inboundInvInfo, propInfo);
        }

        // Kept on the outbound InvocationInfo because handleOutboundEnd reads it and may replace
        // its callee id.
        invInfo.propagationInfoRef = propInfo;
        invInfo.inboundInvInfo.rootInfo.syncPoint();

        // set start processed flag last
        invInfo.processedStart = true;
    }

    /**
     * Finishes an outbound call. It adopts a callee-reported id, resolves and discovers external
     * operations, adds the elapsed time to the parent, completes the instance node and records a
     * link metric. It requires a start that set processedStart.
     */
    public final void handleOutboundEnd(InvocationInfo invInfo) {
        if ((invInfo == null) || (invInfo.processedStart == false)) {
            if ( s_logStates.value ) {
                TracePropagationStates.recordState(TraceState.OutEndNoOp, this, invInfo);
            }

            // TODO: change this to SEVERE after testing
            s_logger.log(Level.FINE, "Outbound start processing didn't complete for  " + invInfo +
                    " - the end processing is therefore ignored.  No upstream request detected.");
            return;
        }

        invInfo.inboundInvInfo.rootInfo.syncPoint();
        // The parent no longer waits on this call, and refreshFlowContext is then handed the
        // parent.
        invInfo.inboundInvInfo.hasUnfinishedOutboundCall = false;
        refreshFlowContext(invInfo.inboundInvInfo);

        PropagationInfo propInfo = (PropagationInfo) invInfo.propagationInfoRef;

        // get response propagation info, and use the callee id only if the invocation info operation id is unknown (remote)
        ResponsePropagationInfo respPropInfo = readResponsePropagationContext();
        // The callee's id replaces the local one only when the start flagged it unknown and the
        // response carries an id. originOperationId keeps the local id for the search in
        // getAgentOperationInvocationForAsyncOutbound.
        boolean calleeSentBackId = false;
        if ( respPropInfo != null && propInfo.isUnknownCalleeId() && respPropInfo.hasResponseCalleeId() ) {
            propInfo.calleeId = respPropInfo.calleeId;
            invInfo.originOperationId = invInfo.operationId;
            invInfo.operationId = respPropInfo.calleeId;
            calleeSentBackId = true;
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "Using response propagation info's callee id");
            }
        }
        
        InvocationInfo rootInfo = invInfo.inboundInvInfo.rootInfo;
        // A call counts as external when it is asynchronous or when no local inbound end left
        // itself on the root as downstream callee.
        boolean isExternalCall = invInfo.isAsynchronousCall || rootInfo.downStreamRequestInboundInfo == null;
        // Local callees are discovered at their own inbound end, and a callee that reported its id
        // needs no local resolution, so only the remaining calls are resolved and discovered here.
        if ( !calleeSentBackId && isExternalCall ) {
            // for a remote call or an outgoing async request without an id sent back by the callee,
            // the operation is resolved locally, using a renamed operation if one was set.
            if ( invInfo.newOperationName != null ) {
                invInfo.operationName = invInfo.newOperationName;
                OperationHelper.computeOperationId(invInfo, StringUtil.isNotEmpty(invInfo.targetHost));
                propInfo.calleeId = invInfo.operationId;
            }
            OperationHelper.sendDiscoveryInfo (invInfo, false, StringUtil.isNotEmpty(invInfo.targetHost));
        }
        
        if (s_logStates.value) {
            TracePropagationStates.recordState(TraceState.OutEndPropagationGet, this, invInfo, propInfo);
        }

        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.log(Level.FINE, "handleOutboundEnd called with invocationInf: " + invInfo + " - propagationInfo is: " + propInfo);
        }

        long endTime = 0;
        // check if a end time is overrided
        if (invInfo.endTimeOverride > 0) {
            endTime = invInfo.endTimeOverride;
            invInfo.endTimeOverride = 0;
        } else {
            endTime = System.currentTimeMillis();
        }

        // accumulate the outbound response time
        invInfo.inboundInvInfo.totalOutboundResponseTime += endTime - invInfo.startTime;

        // Captured now because processInstanceOutboundEnd resets both markers to -1 and null.
        long myDownstreamInboundEnd = rootInfo.downStreamRequestInboundEndTime; // remember these before done with instance
        InvocationInfo myDownstreamInbound = invInfo.isAsynchronousCall ? null : rootInfo.downStreamRequestInboundInfo;

       if (myDownstreamInbound != null) {
            //Stitch in the proper operation Id for the local portion of the call leg
            invInfo.operationId = getRepId(myDownstreamInbound.operationId);
        }
        processInstanceOutboundEnd(invInfo, propInfo, endTime);

        //Update the metrics for this call
        MetricInfo metricInfo = getLinkMetricInfo(propInfo, invInfo, endTime, myDownstreamInbound, myDownstreamInboundEnd);
        
        if (s_logStates.value) {
            TracePropagationStates.recordState(TraceState.OutEndLink, this, metricInfo);
        }
        
        SingletonManager.getMetricProcessor().updateLinkMetric(metricInfo);
        ObservationMetricCollector.incLinkMetricCount();
        invInfo.inboundInvInfo.rootInfo.syncPoint();

        // Closes the dummy caller created in handleOutboundStart after the link it wraps is
        // complete.
        if ( invInfo.dummyCaller != null ) {
            handleInboundEnd(invInfo.dummyCaller);
        }

    }

    /**
     * Moves the request type, and with it the global start, from originalId to newId in the
     * invocation's context, as the rename in handleInboundEnd does. Null arguments or a missing
     * context leave everything unchanged.
     */
    public void resetOperationId(InvocationInfo info, Object originalId, Object newId) {
        if ((info == null) || (originalId == null) || (newId == null)) {
            return;
        }

        PropagationInfo propInfo = (PropagationInfo) info.propagationInfoRef; 
        if ((propInfo != null) && originalId.equals(propInfo.requestTypeId)) {
            propInfo.requestTypeId = newId;
            if (originalId.equals(propInfo.globalStartId)) {
                propInfo.globalStartId = newId;
            }
        }
    }

    /**
     * Renames the invocation taken from the flow context and recomputes its id. It returns true
     * only for a non-empty name shorter than GlobalDefinitions.OPERATION_MAX_CHAR while no
     * outbound call was made. Any Throwable other than ThreadDeath is logged and yields false, and
     * ThreadDeath is rethrown.
     */
    public boolean setTxName(String name) {
        try {
            InvocationInfo info = readFlowContext(null);
            if ( !StringUtil.isEmpty(name) && info != null && !info.madeOutboundCalls
                 && name.length() < GlobalDefinitions.OPERATION_MAX_CHAR) {
                info.operationName = name;
                Object oldOpId = info.operationId;
                OperationHelper.computeOperationId(info, false);
                PropagationInfo propInfo = ((PropagationInfo)info.propagationInfoRef);
                // The request type and global start follow only when they held the old id, as in
                // handleInboundEnd.
                if (propInfo != null && oldOpId.equals(propInfo.requestTypeId)) {
                    propInfo.requestTypeId = info.operationId;
                    if (oldOpId.equals(propInfo.globalStartId)) {
                        propInfo.globalStartId = info.operationId;
                    }
                }
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, "Successfully reset tx name to " + name);
                }
                return true;
            } else {
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, "Failed to reset tx name to " + name);
                }
                return false;
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            s_logger.log(Level.WARNING, "Failed to reset tx name to " + name, t);
        }
        return false;
    }

    /**
     * Attaches a message, a throwable or both to the current invocation and marks its request-type
     * root as faulted. It returns false when there is no current invocation or both arguments are
     * empty, and it logs any Throwable except ThreadDeath.
     */
    public boolean recordError(String msg, Throwable throwable) {
        try {
            InvocationInfo info = readFlowContext(null);
            if (info == null) {
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, "Failed to record error msg, no active operation." + msg + "exception:" + throwable);
                }
                return false;
            }
            if (!StringUtil.isEmpty(msg) && (throwable != null)) {
                info.addFaultContext(throwable, msg);
            } else if (!StringUtil.isEmpty(msg)) {
                info.addFaultContext(msg);
            } else if (throwable != null) {
                info.addFaultContext(throwable);
            } else {
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, "Failed to record error msg:" + msg + "exception:" + throwable);
                }
                return false;
            }
            if (info != null && info.propagationInfoRef != null) {
                PropagationInfo propInfo = (PropagationInfo)info.propagationInfoRef;
                // The root is found through the invocation's rootInfo, else through the weak
                // reference in its context, else in the shared root map by
                // buildRequestTypeRootKey. If all three fail, no root is marked.
                InvocationInfo rtRootInfo = (info.rootInfo != null ) ? info.rootInfo :
                    ((propInfo.requestTypeRootInfo == null) ? null :
                     propInfo.requestTypeRootInfo.get());
                if (rtRootInfo == null) {
                    String rtRootKey = PropagationContextProcessor.buildRequestTypeRootKey(propInfo);
                    rtRootInfo = BaseInvocationHandler.getRequestRoot(rtRootKey); 
                }
                if (rtRootInfo != null) {
                    rtRootInfo.isFault = true;
                }
            }
            return true;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            s_logger.log(Level.WARNING, "Failed to record error", t);
        }
        return false;
    }

    /**
     * Response time is the elapsed time, and self time subtracts the outbound total. Tier times
     * come from requestTypeSummary, which is either the instance metadata or a bare
     * InstanceMetaData when instances are halted.
     */
    private MetricInfo getRootMetricInfo(PropagationInfo propInfo, InvocationInfo inboundInvInfo, long inboundEndTime) {
        long responseTime = inboundEndTime - inboundInvInfo.startTime;
        long selfTime = (inboundEndTime - inboundInvInfo.startTime) - inboundInvInfo.totalOutboundResponseTime;

        MetricInfo metricInfo = new MetricInfo(propInfo.globalStartId,
                                               propInfo.requestTypeId,
                                               propInfo.callerId,
                                               inboundInvInfo.operationId,
                                               inboundInvInfo.isFault,
                                               responseTime);

        metricInfo.callerRequestTypeId = inboundInvInfo.callerRequestTypeId;
        IInstanceMetaData instanceMetaData = (IInstanceMetaData)inboundInvInfo.requestTypeSummary; //TODO URGENT this may need to be a synchronized copy against agent.
        metricInfo.appServerTime = instanceMetaData.getAppserverTime();
        metricInfo.databaseTime = instanceMetaData.getDatabaseTime();
        metricInfo.externalTime = instanceMetaData.getExternalTime();
        metricInfo.selfTime = selfTime;

        return metricInfo;
    }

    /**
     * A null inboundInvInfo marks an external link, whose self time and operation response time
     * both equal the link response time and whose callee is the outbound id. For a local callee
     * they are the callee's own: a link from 100 to 400 whose callee ran from 120 to 380 with 60
     * ms outbound gives responseTime 300, opResponseTime 260 and selfTime 200. A fault on either
     * side marks the link as faulted.
     */
    private MetricInfo getLinkMetricInfo(PropagationInfo propInfo, InvocationInfo outboundInvInfo,
                                         long outboundEndTime, InvocationInfo inboundInvInfo, long inboundEndTime) {
        boolean fault = false;
        boolean async = false;
        boolean isExternal = (inboundInvInfo == null);

        long responseTime = outboundEndTime - outboundInvInfo.startTime;

        if (outboundInvInfo.isFault || (!isExternal && inboundInvInfo.isFault)) {
            fault = true;
        }

        if (outboundInvInfo.isAsynchronousCall) {
            async = true;
        }

        long selfTime;
        long opResponseTime;
        Object calleeId;
        if (!isExternal) {
            selfTime = (inboundEndTime - inboundInvInfo.startTime) - inboundInvInfo.totalOutboundResponseTime;
            opResponseTime = inboundEndTime - inboundInvInfo.startTime;
            calleeId = inboundInvInfo.operationId;
        } else {
            selfTime = responseTime;
            opResponseTime = responseTime;
            calleeId = outboundInvInfo.operationId;
        }

        MetricInfo metricInfo = new MetricInfo(propInfo.globalStartId,
                                               propInfo.requestTypeId,
                                               propInfo.callerId,
                                               calleeId,
                                               fault,
                                               responseTime);
        metricInfo.isAsynchronousCall = async;
        metricInfo.isExternal = isExternal;
        metricInfo.selfTime = selfTime;
        metricInfo.opResponseTime = opResponseTime;

        return metricInfo;
    }

    // flow context functions to be overridden by the libraries

    FlowContext m_defaultFlowContext = new FlowContext();
    @Override
    public void writeFlowContext(InvocationInfo info) {
        m_defaultFlowContext.writeFlowContext(info);
    }
    @Override
    public void refreshFlowContext(InvocationInfo info) {
        m_defaultFlowContext.refreshFlowContext(info);
    }
    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        // The default implementation ignores the argument.
        return m_defaultFlowContext.readFlowContext();
    }
    @Override
    public void clearFlowContext(InvocationInfo info) {
        m_defaultFlowContext.clearFlowContext(info);
    }

    /**
     * Carries the outbound context from handleOutboundStart to the probe or an in-process callee.
     * As a plain ThreadLocal, it is not seen by threads created later.
     */
    private static ThreadLocal<PropagationInfo> s_defaultPropagationContext = new ThreadLocal<PropagationInfo>();
    private void writePropagationContext(PropagationInfo propInfo) {
        if ( propInfo != null ) {
            propInfo.syncPoint();
        }
        s_defaultPropagationContext.set(propInfo);
    }
    /**
     * Reading consumes the value, so each published context is taken by at most one reader.
     */
    private PropagationInfo readPropagationContext() {
        PropagationInfo propInfo = s_defaultPropagationContext.get();
        s_defaultPropagationContext.set(null);
        if ( propInfo != null ) {
            propInfo.syncPoint();
        }
        return propInfo;
    }
    /**
     * Carries the response context from callee back to caller. Being inheritable, it gives threads
     * created while it is set the same value.
     */
    private static InheritableThreadLocal<ResponsePropagationInfo> s_defaultResponsePropagationContext = new InheritableThreadLocal<ResponsePropagationInfo>();
    private void writeResponsePropagationContext(ResponsePropagationInfo propInfo) {
        s_defaultResponsePropagationContext.set(propInfo);
    }
    /**
     * Also consumed on read, so a callee id is adopted by at most one outbound end.
     */
    private ResponsePropagationInfo readResponsePropagationContext() {
        ResponsePropagationInfo respPropInfo = s_defaultResponsePropagationContext.get();
        s_defaultResponsePropagationContext.set(null);
        return respPropInfo;
    }

    /**
     * Parses a hex string as a version byte, a context byte and, when the context says a callee id
     * is present, a key read by PropagationContextProcessor.readKey. Null or empty input is
     * ignored, and a truncated stream is logged as a warning and leaves the thread local
     * unchanged.
     */
    public final void setResponsePropagationContext(String context) {
        
        if ( context == null || context.length() == 0 ) {
            return;
        }
        byte[] data = StringUtil.fromHexString(context);
        try {
            ResponsePropagationInfo propInfo = new ResponsePropagationInfo();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            propInfo.version = dis.readByte();
            propInfo.context = dis.readByte();
            if (propInfo.hasResponseCalleeId()) {
                propInfo.calleeId = PropagationContextProcessor.readKey(dis);
            }
            s_defaultResponsePropagationContext.set(propInfo);
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.finest("setting response propagation context..." + propInfo);
            }
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "Response context propagation failed reading collected context ", e);
        }
    }

    /**
     * Writes the layout that setResponsePropagationContext reads and hex-encodes it. The value is
     * cleared in the finally block, so each response context is sent at most once, and null is
     * returned when none is set or writing fails.
     */
    public String getResponsePropagationContext() {
        ResponsePropagationInfo propInfo = s_defaultResponsePropagationContext.get();
        if ( propInfo != null ) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeByte(propInfo.version);
                dos.writeByte(propInfo.context);
                if ( propInfo.hasResponseCalleeId()) {
                    PropagationContextProcessor.writeKey(dos, (ObjectId) propInfo.calleeId );
                }
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.finest("getting response propagation context..." + propInfo);
                }
                return StringUtil.toHexString(baos.toByteArray());
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "Response context propagation failed writing collected context ", e);
            } finally {
                s_defaultResponsePropagationContext.set(null);
            }
        }
        return null;
    }    
    /**
     * Unlike the string setters, a passed object goes through writePropagationContext.
     */
    public void setPropagationContext(PropagationInfo propInfo) {
        writePropagationContext(propInfo);
    }

    /**
     * The deserialized result replaces whatever context the thread held.
     */
    public final void setPropagationContext(String context) {
        s_defaultPropagationContext.set(PropagationContextProcessor.deserializePropagationContext(context));
    }
    public final void setPropagationContextV1(String context) {
        s_defaultPropagationContext.set(PropagationContextProcessor.deserializePropagationContextV1(context));
    }
    
    public final String getCurrentOperationId(InvocationInfo info) {
        InvocationInfo invInfo = readFlowContext(info);
        if ((invInfo != null) && (invInfo.operationId != null)) {
            return getRepId(invInfo.operationId).toJsonRep();
        }
        return null;
    }

    /**
     * Consumes the context as an inbound start would, so a later inbound start on this thread sees
     * none.
     */
    public PropagationInfo getUnserializedPropagationContext() {
        return readPropagationContext();
    }
    
    /**
     * Serializing consumes the context, even if serialization throws.
     */
    public final String getPropagationContext() {
        PropagationInfo propInfo = s_defaultPropagationContext.get();
        if (propInfo != null) {
            try {
                return PropagationContextProcessor.serializePropagationContext(propInfo);
            } finally {
                s_defaultPropagationContext.set(null);
            }
        }
        return null;
    }

    /**
     * Unlike getPropagationContext, the V1 form leaves the context in place.
     */
    public final String getPropagationContextV1() {
        PropagationInfo propInfo = s_defaultPropagationContext.get();
        if (propInfo != null) {
            return PropagationContextProcessor.serializePropagationContextV1(propInfo);
        }
        return null;
    }

    /**
     * A null entry point counts as enabled. Any other is disabled until the agent is initialized
     * and then follows the entry point manager.
     */
    @Override
    public boolean isEntryPointEnabled(EntryPoint entryPoint) {
        if (entryPoint == null) {
            return true;
        }
        if (SingletonManager.isAgentInitialized()) {
            return !SingletonManager.getEntryPointManager().isDisabled( entryPoint );
        }
        return false;
    }

    // deployment discovery

    private void unknownDeployment(InvocationInfo invInfo) {
        // A placeholder deployment for remote targets, described by the target's host and port.
        invInfo.deploymentName = "unknown-remote";
        invInfo.deploymentFileName = "unknown-remote";
        invInfo.additionalDeploymentInfo = "remote server " + AgentHelper.createServerName(invInfo.targetHost, invInfo.targetPort);
    }

    /**
     * Exceptions are logged and not rethrown, so a failed discovery never aborts start processing.
     */
    private void processDeploymentDiscovery(InvocationInfo info) {
        // process discovery information for deployed application
        try {
            DeploymentHelper.doDiscovery(info);
        } catch (Exception e) {
            s_logger.log(Level.WARNING, "Failed to process deployment discovery for: " + info, e);
        }
    }

    /**
     * Builds the sample for a new request-type root. Instance ids come from the propagation
     * context, and the root invocation records the current thread and its deep-dive data. The
     * instance and its metadata are attached to invInfo for later tier and metric updates, and an
     * ECID override wins over the active ECID.
     */
    private AgentInstanceSample createInstance(PropagationInfo propInfo, ObjectId agentId, ObjectId agentVerKey, InvocationInfo invInfo, boolean isAsync, boolean isGlobalStart) {
        AgentInstanceSample instance = new AgentInstanceSample() ;

        instance.setRequestTypeId(getRepId( invInfo.operationId) );
        instance.setAgentId(agentId);
        instance.setAgentVersionKey(agentVerKey);

        instance.setGlobalInstanceId(PropagationContextProcessor.computeGlobalInstanceId(propInfo));
        if (isGlobalStart) {
            // optimization, instanceId is same as global instance Id in this scenario
            instance.setInstanceId(instance.getGlobalInstanceId());
        } else {
            instance.setInstanceId(PropagationContextProcessor.computeInstanceId(propInfo));
        }
        AgentOperationInvocation rootInvocation = createOperationInvocation(invInfo, isAsync);
        rootInvocation.setThreadId(Thread.currentThread().getId());
        rootInvocation.m_deepdive = new ThreadDeepdiveData(rootInvocation.getThreadId() ); //  need the checkpoint 
        rootInvocation.m_deepdive.initialize();
        instance.setRootInvocation(rootInvocation);

        invInfo.instance = instance;
        invInfo.requestTypeSummary = instance.getMetaData();
        
        if(invInfo.ecidOverride != null)
        {
            instance.setEcid(invInfo.ecidOverride);
        }
        else
        {
            instance.setEcid(DmsUtil.getActiveEcid());
        }

        Trace.track(instance);

        // Marked SYNTHETIC when a positive dye value is set on the thread or in the propagated
        // context, unless this is a global start and the synthetic dye manager throttles starts.
        if (
             ((InvocationInfo.threadLocalDyeConfig.get() != null && InvocationInfo.threadLocalDyeConfig.get().byteValue() > 0) 
             || propInfo.dyeConfig > 0 ) 
             && (!isGlobalStart || 
                 !SingletonManager.getSyntheticDyeManager().shouldThrottleStart()) ) {

            invInfo.dyeConfig = 1; // it is always SYNTHETIC reason, otherwise, command arg would not be set.
            instance.setSampleReason(SamplingReasonEnum.SYNTHETIC);
        }
        
        return instance;
    }

    /**
     * Starts a node at the invocation's start time with its current id, typed ASYNC or SYNC by
     * isAsync.
     */
    private static AgentOperationInvocation createOperationInvocation(InvocationInfo invInfo, boolean isAsync) {
        AgentOperationInvocation operationInvocation = new AgentOperationInvocation();
        operationInvocation.setLinkStartTime(invInfo.startTime);
        operationInvocation.setOperationId(getRepId (invInfo.operationId));
        operationInvocation.setCallType(isAsync ? CallTypeEnum.ASYNC : CallTypeEnum.SYNC);
        operationInvocation.setAdditionalInfo(invInfo.getAdditionalInstanceDetails());

        Trace.track(operationInvocation);
        return operationInvocation;
    }

    /**
     * Closes a node with its end time and final id, and a node that is the instance root also
     * renames the instance's request type. Faults are recorded unless localDownstreamFault is set,
     * in which case the downstream inbound call's own end processing handles its fault.
     */
    private static void completeOperationInvocation(AgentInstanceSample instance, 
                                                    AgentOperationInvocation operationInvocation, 
                                                    InvocationInfo invInfo, 
                                                    long endTime,
                                                    boolean localDownstreamFault) {
        operationInvocation.setLinkEndTime(endTime);
        // InvocationInfo object could have many different IDs through it's lifecycle but the final one is
        // the one that should be logged with the agent instance operation invocations. The final one is the ID that
        // is used to generate the request-type aggregate metrics.
        RepositoryId operationRepid = getRepId(invInfo.operationId);
        operationInvocation.setOperationId(operationRepid);
        // If we are completing the root of the request type ensure the instance request type ID gets set too
        if (instance.getRootInvocation() == operationInvocation) {
            instance.setRequestTypeId( operationRepid );
        }
        operationInvocation.populateSqlIdAndApmJFREvents(invInfo);
        if (invInfo.isFault && !localDownstreamFault) {
            processOperationInvocationFault(instance, operationInvocation, invInfo);
        }
        if (invInfo.additionalInstanceInfo != null) { // additional instance details informed after start - capture that
            operationInvocation.setTempFieldsJson(invInfo.additionalInstanceInfo);
        }
    }


    /**
     * Marks the node and the instance as faulted and turns the invocation's ErrorContext into a
     * RawErrorDetailData queued on the instance. With a live throwable, a missing type or message
     * is filled from the throwable, and its hashCode becomes the details id. With no throwable
     * reference but some field set, the id hashes the concatenated type, message and code. A
     * throwable reference already cleared by the collector records nothing.
     */
    private static void processOperationInvocationFault(AgentInstanceSample instance, 
                                                 AgentOperationInvocation operationInvocation, 
                                                 InvocationInfo invInfo) {
        operationInvocation.setIsFault(true);
        instance.addFault(invInfo.isFault); 
        instance.computeChildDeepdiveData(operationInvocation);
        ErrorContext errorContext = invInfo.getErrorContext();
        String faultMessage = null;
                String faultType = null;
                String faultCode = null;
                if (errorContext != null) {
                    faultMessage = errorContext.getFaultMessage();
                    faultType = errorContext.getFaultType();
                    faultCode = errorContext.getFaultErrorCode();
      SoftReference<Throwable> faultThrowable = errorContext.getFaultThrowable();
      String phpException = errorContext.getPhpException();           
            
            if (faultThrowable != null)
            {
                Throwable t = faultThrowable.get(); 
                if(t!=null)
                { 
                                        // Populate the temp error fields in the operation invocation
                                        // TODO Should we leave this JIT?
                    RawErrorDetailData rawTrace = new RawErrorDetailData();
                                         
                    if (faultType == null)
                    {
                        // getCanonicalName can return null, for example for anonymous classes,
                        // which leaves the type null.
                        faultType = t.getClass().getCanonicalName();
                    }
                    if (faultMessage == null)
                    {
                        // The cause's message is used only when the throwable's own message is
                        // null.
                        faultMessage = t.getMessage();
                        if (faultMessage == null)
                        {
                            Throwable cause = t.getCause();
                            if (cause != null)
                            {
                                faultMessage = cause.getMessage();
                            }
                        }
                    }
                    
                    String hashString = null;
                    if (t != null)
                    {
                        hashString = String.valueOf(t.hashCode());
                    }
                    else if (faultType != null || faultMessage != null ) {
                        hashString = String.valueOf((faultType + faultMessage).hashCode());
                    }
                    rawTrace.setErrorDetailsId(hashString);
                    
                    operationInvocation.setErrorDetailsId(hashString);                        
                    rawTrace.setErrorType(faultType);    
                    rawTrace.setErrorMessage(faultMessage);
                    rawTrace.setErrorCode(faultCode);          
                   
                    rawTrace.setThrowable(t);
                    
                    // The queue sits behind a SoftReference; if the collector cleared it, a new
                    // queue holding only this entry replaces it.
                    if (instance.getRawExceptionTraceData() != null) {
                        ConcurrentLinkedQueue<RawErrorDetailData> traceList = instance.getRawExceptionTraceData().get();
                        if (traceList != null) { //queue exists 
                            traceList.add(rawTrace);
                        } else {
                            ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData = new ConcurrentLinkedQueue<RawErrorDetailData>();
                            rawTraceData.add(rawTrace);
                            instance.setRawExceptionTraceData(new SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>>(rawTraceData));
                        }     
                    } else {
                        ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData = new ConcurrentLinkedQueue<RawErrorDetailData>();
                        rawTraceData.add(rawTrace);
                        instance.setRawExceptionTraceData(new SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>>(rawTraceData));
                    }
                } //faultThrowable non-null   
                
            } 
            else if (faultType != null || faultMessage != null || faultCode != null || phpException != null )
            { 
                RawErrorDetailData rawTrace = new RawErrorDetailData();
                rawTrace.setErrorType(faultType);    
                rawTrace.setErrorMessage(faultMessage);
                rawTrace.setErrorCode(faultCode);
                rawTrace.setPhpException(phpException);  
                
                // String concatenation turns null parts into "null", so a null type, message "x"
                // and null code hash the string "nullxnull".
                String errorDetailsId = String.valueOf((faultType+faultMessage+faultCode).hashCode());
                                rawTrace.setErrorDetailsId(errorDetailsId);
                                operationInvocation.setErrorDetailsId(errorDetailsId);                
                if (instance.getRawExceptionTraceData() != null) {
                    ConcurrentLinkedQueue<RawErrorDetailData> traceList = instance.getRawExceptionTraceData().get();
                    if (traceList != null) { //queue exists 
                        traceList.add(rawTrace);
                    } else {
                        ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData = new ConcurrentLinkedQueue<RawErrorDetailData>();
                        rawTraceData.add(rawTrace);
                        instance.setRawExceptionTraceData(new SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>>(rawTraceData));
                    }  
                } else {
                    ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData = new ConcurrentLinkedQueue<RawErrorDetailData>();
                    rawTraceData.add(rawTrace);
                    instance.setRawExceptionTraceData(new SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>>(rawTraceData));
                }    
            }
        } // else ErrorContext is null so nothing to track
    }

    /**
     * Refreshes a node still open on the instance with the callee's id, its start and end times
     * and its fault flag.
     */
    private static void updateOperationInvocation(AgentOperationInvocation operationInvocation, InvocationInfo invInfo, long endTime) {
        operationInvocation.setOperationId(getRepId(invInfo.operationId));
        operationInvocation.setOpStartTime(invInfo.startTime);
        operationInvocation.setOpEndTime(endTime);
        operationInvocation.setIsFault(invInfo.isFault);

    }

    /**
     * A request start registers the root and creates its sample, or only an empty summary when
     * instances are halted. Any other call just points rootInfo at its root.
     */
    private void processInstanceInboundStart(boolean isRequestStart, PropagationInfo propInfo, ObjectId agentId, ObjectId agentVersKey, InvocationInfo invInfo, boolean isAsync, boolean isGlobalStart) {
        if (isRequestStart) {
            putRequestRoot(propInfo, invInfo);
            // generate the instance object and root invocation, unless instances are halted
            if (SingletonManager.getInstanceManager().shouldHaltInstances()) {
                invInfo.requestTypeSummary = new InstanceMetaData();
                Trace.track(invInfo.requestTypeSummary);
            } else { 
                AgentInstanceSample instance = createInstance(propInfo, agentId, agentVersKey, invInfo, isAsync, isGlobalStart);
                instance.addToProfilerInstanceContextQueue(invInfo.operationName);
            }
        } else {
            // locate the root of the current request type, either via the propagated reference or the root map
            InvocationInfo rtRootInfo = (propInfo.requestTypeRootInfo == null) ? null : propInfo.requestTypeRootInfo.get();
            // Falls back to the shared map when the context carried no live reference to the root.
            if (rtRootInfo == null) {
                String rtRootKey = PropagationContextProcessor.buildRequestTypeRootKey(propInfo);
                rtRootInfo = BaseInvocationHandler.getRequestRoot(rtRootKey); 
            }
            // A continuation without a root keeps rootInfo null, and the depth counters in
            // handleInboundStart are then skipped.
            if (rtRootInfo == null) {
                s_logger.log(Level.WARNING, "A call tree node (inbound processing) does not have visibility into the tree root as it should. Node information is: " + invInfo);
            }
            invInfo.rootInfo = rtRootInfo;
        }
    }

    /**
     * A non-root inbound end leaves itself and its end time on the root as downstream callee,
     * which the caller's handleOutboundEnd uses to stitch the link. An untracked or dropped
     * instance gets only the raw tier summary. A root closes its node, completes the instance and
     * hands it to the sampling processor, and a continuation updates the open node when
     * isStepToUpdate is true.
     */
    private void processInstanceInboundEnd(InvocationInfo invInfo, long endTime, long selfTime) {
        boolean requestRoot = (invInfo.requestTypeRootInfoKey != null);
        AgentInstanceSample instance = (AgentInstanceSample)invInfo.rootInfo.instance;
        if (!requestRoot) {
            invInfo.rootInfo.downStreamRequestInboundInfo = invInfo;
            invInfo.rootInfo.downStreamRequestInboundEndTime = endTime;
        }
        if (instance == null || instance.isDropped()) {
            // no instance is tracked, only the raw tier summary is updated
            AgentInstanceSample.updateRawTierSummary((InstanceMetaData) invInfo.rootInfo.requestTypeSummary, selfTime, invInfo.operationGenre);
        } else {
            if (requestRoot) {
                AgentOperationInvocation invocation = instance.endChild();
                completeOperationInvocation (instance, invocation, invInfo, endTime, false);

                // selfTime was clamped to the threshold in handleInboundEnd, so the int cast keeps
                // its value.
                invocation.setSelfTime((int)selfTime);
                instance.complete();
                if (s_logStates.value) {
                    TracePropagationStates.recordState(TraceState.InEndReqTypeRoot, this, invInfo, endTime, (int)selfTime);
                }
                instance.updateTiers(invocation, invInfo);
                SingletonManager.getSamplingProcessor().updateSample(instance);
                ObservationMetricCollector.incInstanceCount();
            } else {
                // When isStepToUpdate is false no node is kept for this step, and only the raw
                // tier summary receives the self time.
                if (instance.isStepToUpdate()) {
                    AgentOperationInvocation invocation = instance.currentChild();
                    updateOperationInvocation (invocation, invInfo, endTime);
                    if (s_logStates.value) {
                        TracePropagationStates.recordState(TraceState.InEndReqTypeNode, this, invInfo, endTime, selfTime);
                    }
                    invocation.setSelfTime((int)selfTime );

                    instance.updateTiers(invocation, invInfo);
                    if (invInfo.isFault) {
                        processOperationInvocationFault(instance, invocation, invInfo);
                    }

                } else {
                    AgentInstanceSample.updateRawTierSummary((InstanceMetaData) invInfo.rootInfo.requestTypeSummary, selfTime ,invInfo.operationGenre);
                }
            }
        }
    }
    
    /**
     * Publishes a weak reference to the request root through the callee's context and clears the
     * downstream markers of any previous leg, so a stale callee cannot be stitched to this call. A
     * missing or dropped instance gets no node, and an abridged one only counts an extra dropped
     * call level. Otherwise a child node is started.
     */
    private void processInstanceOutboundStart(InvocationInfo invInfo, PropagationInfo propInfo) {
        AgentInstanceSample instance = (AgentInstanceSample)invInfo.inboundInvInfo.rootInfo.instance;
        propInfo.requestTypeRootInfo = new WeakReference<InvocationInfo> (invInfo.inboundInvInfo.rootInfo);
        // reset indicators in previous request
        invInfo.inboundInvInfo.rootInfo.downStreamRequestInboundEndTime = -1;
        invInfo.inboundInvInfo.rootInfo.downStreamRequestInboundInfo = null;
        if ( instance == null || instance.isDropped() ) { 
            //do not create an invocation record for this instance,
            // just track metrics in inbound end.
        } else {
            if (instance.getIsAbridged()) {
                // If the instance root invocation is abridged then we
                // are only tracking counts of approx number of spans in the instance
                instance.setDroppedCallLevel(instance.getDroppedCallLevel() + 1);
            } else {
                AgentOperationInvocation operationInvocation = createOperationInvocation(invInfo, invInfo.isAsynchronousCall);

                instance.startChild(operationInvocation, invInfo.operationGenre);
            }
        }
    }

    /**
     * Closes the outbound node: an asynchronous leg is found by id, and a synchronous one is
     * popped as the current child. Calls without a local downstream inbound become EXTERNAL nodes
     * whose self time is the link duration and which add to the instance's external time. When
     * isStepToUpdate is false, the dropped call level is decremented, only the raw external tier
     * is updated, and faults count on the instance.
     */
    private void processInstanceOutboundEnd(InvocationInfo invInfo, PropagationInfo propInfo, long endTime) {
        InvocationInfo rootInfo = invInfo.inboundInvInfo.rootInfo;
        InvocationInfo downstreamInboundInfo = invInfo.isAsynchronousCall ? null : rootInfo.downStreamRequestInboundInfo;
        long selfTime = endTime - invInfo.startTime;

        // if there's no local inbound call as the downstream callee, then it is treated as an external call.
        boolean isExternalCall = downstreamInboundInfo == null;
        AgentInstanceSample instance = (AgentInstanceSample) rootInfo.instance;

        if(instance == null || instance.isDropped()) {
            if (isExternalCall) {
                AgentInstanceSample.updateRawExternalTier((InstanceMetaData) rootInfo.requestTypeSummary, selfTime);
            }
        } else {
            instance.incrementLinkCount();
            if(instance.isStepToUpdate()) {

                AgentOperationInvocation invocation = null;
                // An asynchronous leg may not be the current child, so it is looked up by
                // operation id instead of popped.
                if (invInfo.isAsynchronousCall) {
                    invocation = getAgentOperationInvocationForAsyncOutbound(invInfo);
                } else {
                    invocation = instance.endChild();
                }
                completeOperationInvocation (instance, invocation, invInfo, endTime, (downstreamInboundInfo != null && downstreamInboundInfo.isFault));

                if (isExternalCall) {
                    invocation.setTier(OperationTierEnum.EXTERNAL);
                    invocation.setCalledInstanceId( PropagationContextProcessor.computeInstanceId(propInfo));
                    invocation.setSelfTime(invocation.getLinkEndDelta());
                    instance.addExternalTime(invocation.getSelfTime());
                }
            } else {
                instance.setDroppedCallLevel(instance.getDroppedCallLevel() - 1);
                if (isExternalCall) {
                    AgentInstanceSample.updateRawExternalTier((InstanceMetaData) rootInfo.requestTypeSummary, selfTime);
                }

                instance.addFault(invInfo.isFault || (downstreamInboundInfo != null && downstreamInboundInfo.isFault));
            }
            if (s_logStates.value) {
                TracePropagationStates.recordState(TraceState.OutEndNode, this, invInfo, endTime, (endTime - invInfo.startTime), isExternalCall);
            }

            // Cleared once used, so the next leg of the same root starts without a downstream
            // callee.
            invInfo.inboundInvInfo.rootInfo.downStreamRequestInboundEndTime = -1;
            invInfo.inboundInvInfo.rootInfo.downStreamRequestInboundInfo = null;

        }
    }

    /**
     * Looks first among the direct children of the current child, then through the whole tree, and
     * returns null when no node has the id. The origin id is used when handleOutboundEnd replaced
     * the operation id with the callee's.
     */
    private AgentOperationInvocation getAgentOperationInvocationForAsyncOutbound(InvocationInfo invInfo) {
        AgentInstanceSample instance = (AgentInstanceSample) invInfo.inboundInvInfo.rootInfo.instance;
        // Search the current instance in the immediate parent for the invocation with same operation id
        AgentOperationInvocation parent = instance.currentChild();
        AgentOperationInvocation invocation = null;
        RepositoryId operationId = getRepId(invInfo.originOperationId != null ? invInfo.originOperationId : invInfo.operationId);
        if (parent != null && parent.hasChild()) {
            for (IOperationInvocation agentOperationInvocation : parent.getChildren()) {
                if (RepositoryId.compare(agentOperationInvocation.getOperationId(), operationId)) {
                    invocation = (AgentOperationInvocation) agentOperationInvocation;
                    break;
                }
            }
        }
        // The invocation is not found to be the child, lets search in the entire tree
        if (invocation == null) {
            invocation = findOperation((AgentOperationInvocation) instance.getRootInvocation(), operationId);
        }
        return invocation;
    }

    /**
     * Depth-first with the parent before its children, returning the first match.
     */
    private AgentOperationInvocation findOperation(AgentOperationInvocation invocation, RepositoryId operationId) {
        if (RepositoryId.compare( invocation.getOperationId(), operationId)) {
            return invocation;
        } else if (invocation.hasChild()) {
            for (IOperationInvocation agentOperationInvocation : invocation.getChildren()) {
                AgentOperationInvocation result = findOperation((AgentOperationInvocation) agentOperationInvocation, operationId);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Anything that is not an ObjectId, null included, reports that no discovery is needed.
     */
    public boolean needsDiscovery(Object objectId) {
        if (!(objectId instanceof ObjectId)) {
            return false;	
        }
        return SingletonManager.getKeyMapManager().peekDiscoveryRequired(  ((ObjectId)objectId) );
    }

    public static InvocationInfo getRequestRoot(String rtKey) {
        return SingletonManager.getRequestTypeRootInfoMap().get(rtKey);
    }

    /**
     * Makes invInfo its own root and stores it in the shared map under a fresh key. Each attempt
     * advances the local key in propInfo and retries on collision, for at most 257 attempts, one
     * plus 256 retries. If all collide, rootInfo and the key are reset to null and an
     * IllegalStateException propagates to the caller.
     */
    public static void putRequestRoot(PropagationInfo propInfo, InvocationInfo invInfo) {
        invInfo.rootInfo = invInfo;

        InvocationInfo existingInfo;
        int retryRemaining = 256;
        do {
            // Advancing before each build means even the first attempt uses a new key value.
            PropagationContextProcessor.incrementLocalKey (propInfo);
            invInfo.requestTypeRootInfoKey = PropagationContextProcessor.buildRequestTypeRootKey(propInfo);

        } while ((existingInfo = SingletonManager.getRequestTypeRootInfoMap().putIfAbsent(invInfo.requestTypeRootInfoKey, invInfo)) != null && (retryRemaining-- > 0));
        if (existingInfo != null) {
            try {
                // this should not happened in production environment.
                throw new java.lang.IllegalStateException(
                                "There is an entry in RequestTypeRootInfoMap with the same request type key. " +
                                "New entry is not added." + "[last_tried_rtRootKey=" + invInfo.requestTypeRootInfoKey + "]" + 
                                "[ExistingOp=" + existingInfo.operationName + 
                                "][NewOp=" + invInfo.operationName + "]" +
                                "[ExistingOpId=" + existingInfo.operationId + 
                                "][NewOpId=" + invInfo.operationId + "]"); 
            } finally {
                // reset the stored rtRootKey and the rootInfo which are added.
                invInfo.rootInfo = null;
                invInfo.requestTypeRootInfoKey = null;
            }
        }
    }

 

    /**
     * A key that is absent leaves the map unchanged.
     */
    public static void removeRequestRoot(String instanceKey) {
        SingletonManager.getRequestTypeRootInfoMap().remove(instanceKey);
    }
}
