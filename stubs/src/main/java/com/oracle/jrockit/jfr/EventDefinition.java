/*
 * Stand-in for com.oracle.jrockit.jfr.EventDefinition, part of the flight-recorder producer API of the Oracle JVM
 * (JRockit, Oracle JDK 7u4-8, jfr.jar) that the host JVM supplied. JDK 17 has no such API; this plain stand-in
 * only lets the agent's code compile and run. It records nothing.
 */
package com.oracle.jrockit.jfr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an event class to a {@link Producer}: where it is listed (path), its name and description, and
 * whether stack trace and thread are recorded with it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventDefinition {
    String path() default "";

    String name() default "";

    String description() default "";

    boolean stacktrace() default false;

    boolean thread() default false;
}
