/*
 * Stand-in for com.oracle.jrockit.jfr.Producer, part of the flight-recorder producer API of the Oracle JVM
 * (JRockit, Oracle JDK 7u4-8, jfr.jar) that the host JVM supplied. JDK 17 has no such API; this plain stand-in
 * only lets the agent's code compile and run. It records nothing.
 */
package com.oracle.jrockit.jfr;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A producer of events: event classes (annotated with {@link EventDefinition}) are added to it, then it is
 * registered with the flight recorder. This JVM has none, so registering connects nothing and the tokens it
 * hands out are never enabled.
 */
public class Producer {
    private final String m_name;

    /**
     * @param name producer name
     * @param description producer description
     * @param uri URI identifying the producer
     * @throws URISyntaxException if the URI is not valid
     */
    public Producer(String name, String description, String uri) throws URISyntaxException {
        new URI(uri);
        m_name = name;
    }

    /**
     * @param eventClass event class, annotated with {@link EventDefinition}
     * @return the token to create the class's events with
     * @throws IllegalArgumentException if the class has no {@link EventDefinition}
     */
    public EventToken addEvent(Class<? extends DurationEvent> eventClass) {
        EventDefinition definition = eventClass.getAnnotation(EventDefinition.class);
        if (definition == null) {
            throw new IllegalArgumentException("Event class " + eventClass.getName() + " of producer " + m_name + " has no @EventDefinition");
        }
        return new EventToken(definition.name().isEmpty() ? eventClass.getName() : definition.name());
    }

    public void register() {
        // no flight recorder on this JVM to register with
    }
}
