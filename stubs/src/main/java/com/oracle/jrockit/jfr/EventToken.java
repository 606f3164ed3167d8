/*
 * Stand-in for com.oracle.jrockit.jfr.EventToken, part of the flight-recorder producer API of the Oracle JVM
 * (JRockit, Oracle JDK 7u4-8, jfr.jar) that the host JVM supplied. JDK 17 has no such API; this plain stand-in
 * only lets the agent's code compile and run. It records nothing.
 */
package com.oracle.jrockit.jfr;

/**
 * Handle of an event type added to a {@link Producer}; events are created with it. It also answers, as the
 * event info, whether events of the type are recorded: never here, since this JVM has no such flight recorder.
 */
public final class EventToken {
    private final String m_name;

    EventToken(String name) {
        m_name = name;
    }

    /**
     * @return the event type's name (from its {@link EventDefinition})
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return false: no recording of producer events exists on this JVM
     */
    public boolean isEnabled() {
        return false;
    }
}
