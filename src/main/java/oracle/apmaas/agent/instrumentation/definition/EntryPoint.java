package oracle.apmaas.agent.instrumentation.definition;

/**
 * The entry points of the agent's monitoring: the technologies whose probes hand requests to the invocation
 * handler, which configuration (EntryPoints settings) or the resource manager may disable. {@link #ALL}
 * stands for every entry point; {@link #SIMULATOR} is the probe of the simulated servers.
 */
public enum EntryPoint {
    /**
     * ALL is not a technology of its own; it stands for every entry point at once.
     */
    ALL,
    SIMULATOR,
    SERVLET,
    JSP,
    EJB,
    JDBC,
    JMS,
    HTTP,
    HTTP_CLIENT,
    JAXRPC,
    JAXRS,
    JAXWS,
    ORAWS,
    OSB,
    AKKA,
    CUSTOM
}
