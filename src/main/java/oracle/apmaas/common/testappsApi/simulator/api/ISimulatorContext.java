package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * Settings of a simulator run that the agents it creates take over: where they report, the partitions and
 * versions they report under, and where observations are logged. Any value may be null when not set.
 */
public interface ISimulatorContext {

    /** @return the url of the service the agents report to */
    String getServiceUrl();

    /** @return whether the service url is a registry (upload root) url rather than a test server url */
    boolean isRegistryServiceUrl();

    /**
     * Data service partition; like the dsPartition of IAgentFactory.generateAgentId, it may be
     * null.
     */
    String getDSPartitionName();

    String getAgentPartitionName();

    /**
     * These versions are what the agents report about themselves and their host, JVM and
     * application server.
     */
    String getAgentVersion();

    String getHostVersion();

    String getJvmVersion();

    String getAppServerVersion();

    /** @return where the agents log the observations they send */
    String getObservationLogFilename();

    /** @return whether logged observations are pretty printed ("true"/"false") */
    String getObservationLogFilenamePrettyPrint();
}
