/*
 * Holds the server identity that WeblogicInfoListener copies from the ServerRuntime MBean: name,
 * version, listen address and port, admin flag and activation time.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "weblogic")
public class WeblogicInfo implements WeblogicInfoMXBean {

    public String name;
    public String weblogicVersion;
    public String listenAddress;
    /**
     * -1 until assigned, marking an unknown port; the strings default to null.
     */
    public int listenPort = -1;
    /**
     * False by default, which is also what the listener stores when the attribute is missing or
     * not Boolean.TRUE.
     */
    public boolean adminServer;
    /**
     * -1 marks an unknown activation time, the same default the listener uses.
     */
    public long activationTime = -1;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWeblogicVersion() {
        return weblogicVersion;
    }

    @Override
    public String getListenAddress() {
        return listenAddress;
    }

    @Override
    public int getListenPort() {
        return listenPort;
    }

    @Override
    public boolean isAdminServer() {
        return adminServer;
    }

    @Override
    public long getActivationTime() {
        return activationTime;
    }

}
