package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a metric object (or the listener producing it). The type ("osjvm", "appserver", "internal", "support",
 * "weblogic") is the "type" key of the ObjectName under which the {@link MetricCollector} publishes the object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetricObject
{
    /**
     * Used as the ObjectName "type" key value, so changing it moves the published MBeans.
     */
    String type();
}
