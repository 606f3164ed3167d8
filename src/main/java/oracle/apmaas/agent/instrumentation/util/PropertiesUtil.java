package oracle.apmaas.agent.instrumentation.util;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Agent settings derived from the agent properties and from the container the agent runs in.
 */
public class PropertiesUtil {

    /**
     * This is a property key, although it reads like a class name; its value names the class.
     */
    private static final String CONTAINER_CLASS_PROPERTY = "oracle.apmaas.container.ContainerInformation";

    /** true when the agent runs in Tomcat (set once the container is known) */
    public static volatile boolean isTomcat = false;

    private PropertiesUtil() {
    }

    /**
     * @return the name of the ContainerInformation class set in the agent properties (e.g. the startup
     *         property file), or null
     */
    public static String getContainerClassName() {
        return GlobalDefinitions.getProperty(CONTAINER_CLASS_PROPERTY);
    }
}
