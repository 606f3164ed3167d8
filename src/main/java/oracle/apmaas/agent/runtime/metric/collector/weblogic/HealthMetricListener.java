/*
 * On each getMetric call, looks up the WebLogic ServerRuntime MBean and copies its State,
 * OpenSocketsCurrentCount and HealthState into a new HealthMetric. The health attribute is an
 * object whose numeric code is fetched by reflection and turned into a name through the
 * HEALTH_STATES table. Only getMetric does any work; the other listener methods return fixed
 * values.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

/**
 * WebLogic server health metric source; reports nothing where WebLogic is absent.
 */
@MetricObject(type = "weblogic")
public class HealthMetricListener implements ScheduledMetricListener {

    /** WebLogic's HealthState codes, HEALTH_OK = 0 to HEALTH_OVERLOADED = 4 */
    private static final String[] HEALTH_STATES = { "HEALTH_OK", "HEALTH_WARN", "HEALTH_CRITICAL", "HEALTH_FAILED", "HEALTH_OVERLOADED" };

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return HealthMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public HealthMetric getMetric(String identity) {
        MBeanHelper.MBeanInstance mbInstance = MBeanHelper.getMBeanInstance(MBeanHelper.getWeblogicMBeanObjectName("ServerRuntime"));
        // No ServerRuntime MBean means there is no WebLogic server to report on, so the result is
        // null.
        if (mbInstance == null) {
            return null;
        }
        HealthMetric result = new HealthMetric();
        result.state = mbInstance.getAttribute("State", (String) null);
        result.openSocketsCurrentCount = mbInstance.getAttribute("OpenSocketsCurrentCount", -1);
        // the attribute is a weblogic.health.HealthState, read through its getState()
        Object health = mbInstance.getAttribute("HealthState", Object.class);
        // A null health attribute leaves healthState null in the result.
        if (health != null) {
            try {
                // Calling getState by reflection keeps any WebLogic class off the compile path;
                // the result must be a Number or the cast throws, and the catch below handles
                // that.
                int code = ((Number) health.getClass().getMethod("getState").invoke(health)).intValue();
                // Codes 0 to 4 index the table, e.g. 2 becomes HEALTH_CRITICAL; any other code,
                // such as 7 or -1, is reported as its decimal string.
                result.healthState = code >= 0 && code < HEALTH_STATES.length ? HEALTH_STATES[code] : String.valueOf(code);
            } catch (Exception e) {
                // Any failure, such as a missing getState method, a non-Number result or an
                // exception from the invoked method, falls back to the object's toString.
                result.healthState = health.toString();
            }
        }
        return result;
    }

    /**
     * Metric sets are not supported: this returns null whatever the arguments.
     */
    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
