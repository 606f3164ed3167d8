package oracle.apmaas.agent.instrumentation.handlers;

import java.util.List;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;

/**
 * The record of one probed invocation (an inbound request or an outbound call) as it passes through the
 * invocation handler. Probes fill in the descriptive fields (name, genre, deployment, target, overrides) before
 * calling the handler's start method; the handler keeps its tracking state (ids, times, tree links, instance)
 * in the remaining fields until the matching end method. Fields that hold agent keys are typed Object.
 */
public class InvocationInfo {

    /**
     * Creates the inbound invocation that stands in as the caller of an outbound call made outside of any
     * monitored request.
     */
    public interface DummyCallerCreator {
        /**
         * The creator receives the outbound invocation that has no monitored caller.
         */
        InvocationInfo create(InvocationInfo outboundInfo);
    }

    /** Whether recorded errors are serialized with their stacks into the instance sent for a request (capped per instance and minute). */
    public static DynamicPropertyBoolean s_collectErrorContext = new DynamicPropertyBoolean("oracle.apmaas.agent.handler.collectErrorContext", true);

    /** Dye of the request running on this thread, set by whatever detected a synthetic request; &gt;0 means dyed. */
    public static final ThreadLocal<Byte> threadLocalDyeConfig = new ThreadLocal<Byte>();

    // identification
    public Object operationId;
    public Object originOperationId;
    public Object callerRequestTypeId;
    public Object clientGeneratedOperationId;
    public String operationName;
    public String newOperationName;
    public String operationGenre;
    public boolean unknownOperationName;

    // deployment of the operation
    public String deploymentName;
    public String deploymentFileName;
    public String deploymentType;
    public String additionalDeploymentInfo;
    public Object deploymentId;
    public Object deploymentIdKey;

    // target of a remote outbound call
    public String targetHost;
    public String targetPort;

    // times
    public long startTime;
    public long startTimeOverride;
    public long endTimeOverride;
    public long totalOutboundResponseTime;

    // flags
    public boolean isFault;
    public boolean isAsynchronousCall;
    public boolean isSynchronousCall;
    public boolean processedStart;
    public boolean madeOutboundCalls;
    public boolean hasUnfinishedOutboundCall;

    // call tree links
    public InvocationInfo rootInfo;
    public InvocationInfo inboundInvInfo;
    public InvocationInfo downStreamRequestInboundInfo;
    public long downStreamRequestInboundEndTime;
    public InvocationInfo dummyCaller;
    public DummyCallerCreator dummyCallerCreator;

    // call tree statistics, kept on the request type root
    public int callTreeNodes;
    public int callTreeDepth;
    public int callTreeMaxDepth;

    // instance tracking
    public Object instance;
    public Object requestTypeSummary;
    public String requestTypeRootInfoKey;
    public Object propagationInfoRef;
    public byte dyeConfig;
    public String ecidOverride;
    public byte[] instanceLocalSeedValueOverride;
    public Map<String, Map<String, String>> additionalInstanceInfo;
    public List<Object> monitoredHttpURLConnections;

    /**
     * Only one fault is kept. Each addFaultContext replaces the one before it.
     */
    private ErrorContext m_errorContext;
    /**
     * This field is private and used only by syncPoint. Its value is never read for anything else,
     * so a lost increment does not matter.
     */
    private volatile int m_syncCounter;

    /**
     * @return the additional instance details known when the invocation starts, or null
     */
    public String getAdditionalInstanceDetails() {
        // This gives the map's toString form. For example, "host" mapped to {"name" = "a"} gives
        // "{host={name=a}}".
        return (additionalInstanceInfo == null) ? null : additionalInstanceInfo.toString();
    }

    /**
     * @return the most recently recorded fault of this invocation, or null
     */
    public ErrorContext getErrorContext() {
        return m_errorContext;
    }

    /**
     * Records a fault with its throwable and message and marks this invocation faulty.
     */
    public void addFaultContext(Throwable throwable, String message) {
        // The fault type, error code and PHP exception are left null by this path.
        m_errorContext = new ErrorContext(null, message, null, null, throwable);
        // Nothing in this class clears isFault once it is set.
        isFault = true;
    }

    public void addFaultContext(String message) {
        addFaultContext(null, message);
    }

    public void addFaultContext(Throwable throwable) {
        addFaultContext(throwable, null);
    }

    /**
     * Memory barrier: the fields are written and read by the threads of a request without locking, so each
     * side passes through this volatile read and write.
     */
    public void syncPoint() {
        // Both sides must call this: the writer after filling the fields, the reader before
        // reading them. Calling it on only one side gives no ordering.
        m_syncCounter = m_syncCounter + 1;
    }

    @Override
    public String toString() {
        // The target is shown only when targetHost is set, and the port only together with the
        // host.
        return getClass().getSimpleName() + "[operationName=" + operationName + ", genre=" + operationGenre + ", operationId=" + operationId
               + ", deployment=" + deploymentName + (targetHost != null ? ", target=" + targetHost + (targetPort != null ? ":" + targetPort : "") : "")
               + ", startTime=" + startTime + ", isFault=" + isFault + ", async=" + isAsynchronousCall + ", processedStart=" + processedStart
               + (m_errorContext != null ? ", faultMessage=" + m_errorContext.getFaultMessage() : "") + "]";
    }
}
