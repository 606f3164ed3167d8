package oracle.apmaas.agent.instrumentation.handlers;

/**
 * The context a callee sends back to its caller with the response: a version, a byte of content flags and,
 * when the caller did not know the callee's operation, the callee's operation id.
 */
public class ResponsePropagationInfo {

    /** Content flag: the callee id is present. */
    private static final byte CTX_CALLEE_ID = 1 << 0;

    public byte version = 1;
    public byte context;
    public Object calleeId;

    /**
     * The flag is set even for a null id, so the flag alone does not prove that calleeId is
     * non-null.
     */
    public void setCalleeId(Object id) {
        calleeId = id;
        context |= CTX_CALLEE_ID;
    }

    public boolean hasResponseCalleeId() {
        return (context & CTX_CALLEE_ID) != 0;
    }

    @Override
    public String toString() {
        return "ResponsePropagationInfo[version=" + version + ", context=" + context + ", calleeId=" + calleeId + "]";
    }
}
