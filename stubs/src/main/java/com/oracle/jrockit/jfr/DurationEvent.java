/*
 * Stand-in for com.oracle.jrockit.jfr.DurationEvent, part of the flight-recorder producer API of the Oracle JVM
 * (JRockit, Oracle JDK 7u4-8, jfr.jar) that the host JVM supplied. JDK 17 has no such API; this plain stand-in
 * only lets the agent's code compile and run. It records nothing.
 */
package com.oracle.jrockit.jfr;

/**
 * An event with a duration: begun, ended, then committed to the recording. With no flight recorder on this JVM
 * its type is never enabled ({@link #getEventInfo()}), and like a disabled event of the real API, begin, end and
 * commit write nothing.
 */
public abstract class DurationEvent {
    private final EventToken m_token;

    protected DurationEvent(EventToken token) {
        m_token = token;
    }

    /**
     * @return what is known of the event's type: its name and whether it is recorded
     */
    public EventToken getEventInfo() {
        return m_token;
    }

    public void begin() {
        // nothing to time: the event type is not enabled
    }

    public void end() {
        // nothing to time: the event type is not enabled
    }

    public void commit() {
        // no recording to write to
    }
}
