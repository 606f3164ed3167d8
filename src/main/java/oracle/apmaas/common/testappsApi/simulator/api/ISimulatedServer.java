package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * A simulated application server: what an agent learns about the server it monitors.
 */
public interface ISimulatedServer {

    /**
     * Identifies the server: the factory keeps one agent instance per host name.
     */
    String getHostName();

    /** @return the tenant the server's agent reports for, or null */
    String getTenantName();

    /** @return the OS container (e.g. docker) type, or null when the server does not run in one */
    String getOSContainerType();

    /**
     * Only meaningful when getOSContainerType is not null.
     */
    String getOSContainerId();

    /** @return the application server type, e.g. "WebLogic" */
    String getServerType();

    String getVendorName();
}
