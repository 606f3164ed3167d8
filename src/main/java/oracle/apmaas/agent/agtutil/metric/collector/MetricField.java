package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a public field of a metric object; a metric object without an MXBean interface is published with its
 * fields as MBean attributes under these names. aggregate marks counts that add up over periods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MetricField
{
    /**
     * The attribute name the field is published under; it need not match the Java field name.
     */
    String name();

    boolean aggregate() default false;
}
