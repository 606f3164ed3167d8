package oracle.apmaas.agent.instrumentation.loaders;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;

/**
 * The class loader of the agent runtime, and the place where probes, actions and the application API
 * (api/OracleApm, by reflection) obtain the invocation handler. Here the runtime classes are on the class path
 * of the monitored application, so the loader delegates to the loader of the instrumentation classes.
 * Each handler class named is instantiated once; every caller asking for that name gets the same instance,
 * so that all monitored requests of the JVM go through one handler.
 */
public class AgentClassLoader extends ClassLoader {

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.COMMON_HANDLER);

    /**
     * No findClass is overridden, so every class resolves by parent delegation to the loader of
     * the instrumentation classes.
     */
    private static final AgentClassLoader s_instance = new AgentClassLoader(AgentClassLoader.class.getClassLoader());

    private static final Map<String, InvocationHandler> s_handlers = new HashMap<String, InvocationHandler>();

    private AgentClassLoader(ClassLoader parent) {
        super(parent);
    }

    public static ClassLoader getInstance() {
        return s_instance;
    }

    /**
     * Returns the handler instance of the named class, loaded through the agent class loader and created on
     * first request.
     *
     * @param className class implementing {@link InvocationHandler}, with a public no-arg constructor
     * @return the handler, or null when the class cannot be loaded or instantiated
     */
    public static synchronized InvocationHandler getInvocationHandler(String className) {
        // The method is synchronized, so two threads asking for the same name never create two
        // instances.
        InvocationHandler handler = s_handlers.get(className);
        if (handler == null) {
            try {
                Class<?> handlerClass = Class.forName(className, true, s_instance);
                handler = (InvocationHandler) handlerClass.getDeclaredConstructor().newInstance();
                // Only successes are cached; a name that failed is tried again on the next call.
                s_handlers.put(className, handler);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                s_logger.log(Level.SEVERE, "Failed to create the invocation handler " + className, t);
            }
        }
        return handler;
    }
}
