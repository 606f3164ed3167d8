/*
 * On each getMetric call, looks up the WebLogic ServerRuntime MBean, the same MBean
 * HealthMetricListener reads, and copies its name, version, listen address and port, admin flag
 * and activation time into a new WeblogicInfo. Missing WebLogic yields null, and the other
 * listener methods are fixed stubs.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

/**
 * WebLogic server information source; reports nothing where WebLogic is absent.
 */
@MetricObject(type = "weblogic")
public class WeblogicInfoListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return WeblogicInfo.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public WeblogicInfo getMetric(String identity) {
        MBeanHelper.MBeanInstance mbInstance = MBeanHelper.getMBeanInstance(MBeanHelper.getWeblogicMBeanObjectName("ServerRuntime"));
        if (mbInstance == null) {
            // No ServerRuntime MBean means no WebLogic server, so the result is null.
            return null;
        }
        WeblogicInfo result = new WeblogicInfo();
        result.name = mbInstance.getAttribute("Name", (String) null);
        result.weblogicVersion = mbInstance.getAttribute("WeblogicVersion", (String) null);
        result.listenAddress = mbInstance.getAttribute("ListenAddress", (String) null);
        result.listenPort = mbInstance.getAttribute("ListenPort", -1);
        // Boolean.TRUE.equals turns a null or non-true result into false without unboxing a null,
        // so a missing AdminServer attribute reads as not an admin server.
        result.adminServer = Boolean.TRUE.equals(mbInstance.getAttribute("AdminServer", Boolean.class));
        // The value is read as a long with a -1L default; no unit conversion is done here.
        result.activationTime = mbInstance.getAttribute("ActivationTime", -1L);
        return result;
    }

    /**
     * Metric sets are not supported: this returns null whatever the arguments.
     */
    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
