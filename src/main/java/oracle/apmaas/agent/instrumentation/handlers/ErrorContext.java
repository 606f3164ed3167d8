package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.SoftReference;

/**
 * The fault recorded for an invocation: the type, message and error code reported by a probe or by the
 * application API, and the throwable behind it (held softly, so a recorded error never keeps a large object
 * graph alive). Any part may be null.
 */
public class ErrorContext {

    private final String m_faultType;
    private final String m_faultMessage;
    private final String m_faultErrorCode;
    private final String m_phpException;
    private final SoftReference<Throwable> m_faultThrowable;

    public ErrorContext(String faultType, String faultMessage, String faultErrorCode, String phpException, Throwable faultThrowable) {
        m_faultType = faultType;
        m_faultMessage = faultMessage;
        m_faultErrorCode = faultErrorCode;
        m_phpException = phpException;
        // The throwable is wrapped only when one is given, so a fault without a throwable yields
        // null from getFaultThrowable rather than an empty reference.
        m_faultThrowable = (faultThrowable == null) ? null : new SoftReference<Throwable>(faultThrowable);
    }

    public String getFaultType() {
        return m_faultType;
    }

    public String getFaultMessage() {
        return m_faultMessage;
    }

    public String getFaultErrorCode() {
        return m_faultErrorCode;
    }

    public String getPhpException() {
        return m_phpException;
    }

    /**
     * @return the soft reference to the recorded throwable, or null when the fault was recorded without one
     */
    public SoftReference<Throwable> getFaultThrowable() {
        // This returns the reference, not the throwable. Its get() may return null once the
        // collector has cleared it, even though the fault itself is still recorded.
        return m_faultThrowable;
    }
}
