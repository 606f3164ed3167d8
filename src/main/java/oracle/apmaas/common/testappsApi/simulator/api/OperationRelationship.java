package oracle.apmaas.common.testappsApi.simulator.api;

/**
 * How a calling operation reaches the operation it calls.
 */
public enum OperationRelationship {
    /** The callee runs in the same server, within the caller's JVM (e.g. a local EJB or a local dispatch). */
    LOCAL,
    /** The callee runs in another simulated server, reached over the network (e.g. HTTP). */
    REMOTE,
    /** The callee is not monitored (e.g. a database or an outside service): nothing receives the context. */
    EXTERNAL
}
