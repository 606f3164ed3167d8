package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * An operation of a simulated application: what a probe would see of the code a request runs or calls.
 */
public interface ISimulatedOperation {

    String getOperationName();

    /** @return the genre, one of the agent's operation genres, e.g. "SERVLET", "EJB", "JDBC" */
    String getOperationGenre();

    /**
     * With getDeploymentFileName this identifies the application the operation belongs to.
     */
    String getDeploymentName();

    /** @return the deployment file, e.g. "shop.war"; its suffix gives the deployment type ("DB" for a database) */
    String getDeploymentFileName();

    /** @return the server the operation runs on, or null when it runs outside the simulation (e.g. a database) */
    ISimulatedServer getServer();
}
