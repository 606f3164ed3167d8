/*
 * Stand-in for com.oracle.jrockit.jfr.ValueDefinition, part of the flight-recorder producer API of the Oracle JVM
 * (JRockit, Oracle JDK 7u4-8, jfr.jar) that the host JVM supplied. JDK 17 has no such API; this plain stand-in
 * only lets the agent's code compile and run. It records nothing.
 */
package com.oracle.jrockit.jfr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a field of an event class as a value recorded with the event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValueDefinition {
    String name() default "";

    String description() default "";
}
