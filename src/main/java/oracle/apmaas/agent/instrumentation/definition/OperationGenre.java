package oracle.apmaas.agent.instrumentation.definition;

/**
 * The genres of monitored operations (the technology a probe observes), as the String values held in
 * <code>InvocationInfo.operationGenre</code>. Each value equals its field name: the deepdive JFR integration
 * maps every public field of this class to the event class of the same genre.
 */
public class OperationGenre {

    /**
     * Keep each value equal to its field name, and add only genres as public fields. The JFR
     * integration maps every public field by name, so any other public field would be mapped too.
     */
    public static final String AKKA_HTTP = "AKKA_HTTP";
    public static final String AKKA_UNKNOWN = "AKKA_UNKNOWN";
    public static final String CUSTOM = "CUSTOM";
    public static final String EJB = "EJB";
    public static final String HTTP = "HTTP";
    public static final String HTTP_CLIENT = "HTTP_CLIENT";
    public static final String JAXRPC = "JAXRPC";
    public static final String JAXRS = "JAXRS";
    public static final String JAXWS = "JAXWS";
    public static final String JDBC = "JDBC";
    public static final String JMS = "JMS";
    public static final String JSP = "JSP";
    public static final String ORAWS = "ORAWS";
    /**
     * Genres are finer than entry points. For example, the OSB entry point covers five genres and
     * AKKA covers two.
     */
    public static final String OSB_BUSINESS = "OSB_BUSINESS";
    public static final String OSB_JCA = "OSB_JCA";
    public static final String OSB_PIPELINE = "OSB_PIPELINE";
    public static final String OSB_PROXY = "OSB_PROXY";
    public static final String OSB_SPLITJOIN = "OSB_SPLITJOIN";
    public static final String QUEUE = "QUEUE";
    public static final String SERVLET = "SERVLET";

    /**
     * The constructor is private because this is a holder of constants only.
     */
    private OperationGenre() {
    }
}
