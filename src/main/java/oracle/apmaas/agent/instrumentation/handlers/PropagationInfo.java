package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The context a request carries from a caller to its callee: the global start, request type, caller and callee
 * operation ids, the server that built it, the tenant, the seeds the instance ids are derived from, and the call
 * flags. It is serialized by the runtime's PropagationContextProcessor (V1 hex, V2 base64) or handed over as is
 * within one JVM. Fields that hold agent keys are typed Object.
 */
public class PropagationInfo {

    public static final byte VERSION_1 = 1;
    public static final byte VERSION_2 = 2;
    /** Current version: V2 added the unknown callee flag, this one the dye. */
    private static final byte CURRENT_VERSION = 3;

    /**
     * Every new instance starts at the current version. A lower value means the fields added in
     * later versions are absent.
     */
    public byte version = CURRENT_VERSION;

    public Object globalStartId;
    public Object requestTypeId;
    public Object callerId;
    public Object calleeId;
    public Object serverId;

    public byte[] tenantId;
    public byte[] instanceGlobalSeedValue;
    public byte[] instanceLocalSeedValue;
    public byte[] operationInvocationHandle;

    /** Id of the calling thread, 0 when the call leaves the JVM. */
    public long threadId;
    /** Whether the context was (or is to be) exchanged in the V1 form, whose ids are the full 20-byte hashes. */
    public boolean isV1Compatible;
    public boolean isAsynchronous;
    /** Set when the caller does not know the callee's operation: the callee sends its own id back in the response context. */
    public boolean isUnknownCalleeId;
    public byte dyeConfig;

    /** The request type root of the caller, when caller and callee share a JVM. */
    public WeakReference<InvocationInfo> requestTypeRootInfo;

    /**
     * The only setter sets true, so once a call is declared synchronous it stays so. Nothing here
     * stops both the synchronous and asynchronous flags being set.
     */
    private boolean m_isSynchronous;
    private volatile int m_syncCounter;

    public boolean isCallAsynchronous() {
        return isAsynchronous;
    }

    public void setCallIsAsynchronous() {
        isAsynchronous = true;
    }

    /**
     * @return whether the caller declared the call synchronous, so that the callee continues the caller's
     *         request type whatever thread it runs on
     */
    public boolean isCallSynchronous() {
        return m_isSynchronous;
    }

    public void setCallIsSynchronous() {
        m_isSynchronous = true;
    }

    public boolean isUnknownCalleeId() {
        return isUnknownCalleeId;
    }

    public void setUnknownCalleeId() {
        isUnknownCalleeId = true;
    }

    public void setCalleeId(Object id) {
        calleeId = id;
    }

    /**
     * Memory barrier between the thread that builds the context and the one that reads it.
     */
    public void syncPoint() {
        // The builder calls this after filling the fields, and the reader calls it before reading
        // them; each side needs its own call.
        m_syncCounter = m_syncCounter + 1;
    }

    @Override
    public String toString() {
        // Seed and handle arrays are printed element by element, or as "null" when they are not
        // set.
        return "PropagationInfo[version=" + version + ", globalStartId=" + globalStartId + ", requestTypeId=" + requestTypeId + ", callerId=" + callerId
               + ", calleeId=" + calleeId + ", serverId=" + serverId + ", threadId=" + threadId + ", async=" + isAsynchronous + ", sync=" + m_isSynchronous
               + ", unknownCallee=" + isUnknownCalleeId + ", v1=" + isV1Compatible + ", dye=" + dyeConfig
               + ", globalSeed=" + Arrays.toString(instanceGlobalSeedValue) + ", localSeed=" + Arrays.toString(instanceLocalSeedValue)
               + ", handle=" + Arrays.toString(operationInvocationHandle) + "]";
    }
}
