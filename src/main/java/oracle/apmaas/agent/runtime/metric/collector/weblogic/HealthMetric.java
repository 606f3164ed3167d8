/*
 * Holds the server state, health state and open socket count that HealthMetricListener copies from
 * the ServerRuntime MBean.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "weblogic")
public class HealthMetric implements HealthMetricMXBean {

    public String state;
    public String healthState;
    /**
     * Starts at -1, the same default the listener uses, so an unfilled instance reports -1; the
     * two strings start as null.
     */
    public int openSocketsCurrentCount = -1;

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getHealthState() {
        return healthState;
    }

    @Override
    public int getOpenSocketsCurrentCount() {
        return openSocketsCurrentCount;
    }

}
