package oracle.apmaas.agent.runtime.metric.collector.weblogic;

/**
 * Identity of the WebLogic server (Info.Weblogic), from the ServerRuntime MBean.
 */
public interface WeblogicInfoMXBean {

    String getName();

    String getWeblogicVersion();

    String getListenAddress();

    int getListenPort();

    boolean isAdminServer();

    /**
     * -1 when the activation time could not be read.
     */
    long getActivationTime();

}
