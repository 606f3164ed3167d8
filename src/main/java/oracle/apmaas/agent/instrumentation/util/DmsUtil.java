package oracle.apmaas.agent.instrumentation.util;

import java.lang.reflect.Method;

/**
 * Access to Oracle DMS (the execution context of Oracle middleware), when the server provides it.
 */
public class DmsUtil {

    private static final String EXECUTION_CONTEXT_CLASS = "oracle.dms.context.ExecutionContext";

    private static final Method s_get;
    private static final Method s_getEcid;

    static {
        // Looked up once; both stay null when DMS is absent.
        Method get = null;
        Method getEcid = null;
        // LinkageError is an Error, not an Exception, so it needs its own catch.
        try {
            // Reflection avoids a compile-time dependency on DMS.
            Class<?> contextClass = Class.forName(EXECUTION_CONTEXT_CLASS);
            get = contextClass.getMethod("get");
            getEcid = contextClass.getMethod("getECID");
        } catch (Exception e) {
            // no DMS in this JVM
        } catch (LinkageError e) {
            // no usable DMS in this JVM
        }
        s_get = get;
        s_getEcid = getEcid;
    }

    private DmsUtil() {
    }

    /**
     * @return the ECID of the DMS execution context of the current thread, or null without DMS
     */
    public static String getActiveEcid() {
        if (s_get == null) {
            return null;
        }
        // If only getECID is missing, the NullPointerException of the call is caught here and null
        // is returned.
        try {
            Object context = s_get.invoke(null);
            Object ecid = context != null ? s_getEcid.invoke(context) : null;
            return ecid != null ? ecid.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
