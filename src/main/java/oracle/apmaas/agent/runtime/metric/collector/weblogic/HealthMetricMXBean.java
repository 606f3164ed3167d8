package oracle.apmaas.agent.runtime.metric.collector.weblogic;

/**
 * State and health of the WebLogic server (Weblogic.Health), from the ServerRuntime MBean.
 */
public interface HealthMetricMXBean {

    String getState();

    String getHealthState();

    /**
     * -1 when the count could not be read.
     */
    int getOpenSocketsCurrentCount();

}
