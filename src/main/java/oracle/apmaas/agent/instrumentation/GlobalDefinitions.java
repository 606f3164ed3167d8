package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.agent.instrumentation.simulator.IRequestContext;

/**
 * The agent's properties and global state.
 * <p>
 * A property value is looked up, in order: in the simulated JVM bound to the thread (if any), in the registered
 * property providers (the configuration's property settings), in the startup property file
 * (<code>AgentStartup.properties</code> in the agent install directory), then in the system properties.
 * <p>
 * Simulated JVMs: {@link #setSimulatorJVMContext(IJVMContext)} binds a simulated JVM to the current thread; the
 * binding is inherited by the threads started while it is bound (the agent's threads), so each simulated agent
 * sees its own properties and singletons. A simulated request's context is bound to the current thread only.
 * <p>
 * Dynamic properties: listeners registered with {@link #registerForValueUpdate(String, IPropertyUpdate)} are
 * called by {@link #signalPropertyValueChange(String)}. Providers and listeners are kept per simulated JVM (the
 * one bound when they register); a change signalled in a simulated JVM also reaches the listeners registered
 * with no JVM bound (agent classes shared by all simulated JVMs).
 */
public class GlobalDefinitions {

    /** longest operation name the application may set */
    public static final int OPERATION_MAX_CHAR = 256;

    /** true while the agent backs off from the service (too many HTTP errors) */
    public static volatile boolean isBackoff = false;

    private static final String STARTUP_PROPERTY_FILE = "AgentStartup.properties";

    /**
     * Inheritable: threads started while a simulated JVM is bound take over its binding. This is
     * how the agent's own threads keep seeing that JVM's properties.
     */
    private static final InheritableThreadLocal<IJVMContext> s_jvmContext = new InheritableThreadLocal<IJVMContext>();
    /**
     * Not inheritable: a request belongs to the thread serving it, not to the threads that thread
     * starts.
     */
    private static final ThreadLocal<IRequestContext> s_requestContext = new ThreadLocal<IRequestContext>();

    private static volatile boolean s_agentmain = false;

    // startup property files already read, by path
    private static final Map<String, Properties> s_startupProperties = new ConcurrentHashMap<String, Properties>();

    // providers and listeners of the real JVM, and of each simulated JVM
    private static final Scope s_jvmScope = new Scope();
    /**
     * Weak keys: when a simulated JVM is no longer referenced elsewhere, its providers and
     * listeners go with it. getScope also locks this map across its get and put.
     */
    private static final Map<IJVMContext, Scope> s_simulatedScopes =
            Collections.synchronizedMap(new WeakHashMap<IJVMContext, Scope>());

    /** Property providers and change listeners of one (real or simulated) JVM. */
    private static class Scope {
        /**
         * Copy-on-write, so lookups iterate without locking while providers register.
         */
        final List<IPropertyProvider> m_providers = new CopyOnWriteArrayList<IPropertyProvider>();
        final Map<String, CopyOnWriteArrayList<IPropertyUpdate>> m_listeners =
                new ConcurrentHashMap<String, CopyOnWriteArrayList<IPropertyUpdate>>();
    }

    private GlobalDefinitions() {
    }

    // ------------------------------------------------------------------ properties

    /**
     * @return the current value of the property, or null if it is not set
     */
    public static String getProperty(String name) {
        // The simulated JVM's own values win over every other source.
        IJVMContext jvm = s_jvmContext.get();
        if (jvm != null) {
            String value = jvm.getPropertyValue(name);
            if (value != null) {
                return value;
            }
        }
        // Only one scope is searched. A simulated JVM with its own providers does not fall back to
        // the real JVM's providers.
        for (IPropertyProvider provider : getScope(false).m_providers) {
            String value = provider.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        // System properties come last, so an entry of the startup file overrides a -D setting of
        // the same name.
        String value = getStartupProperties().getProperty(name);
        return value != null ? value : System.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = getProperty(name);
        // Only a blank value gives the default. Any value other than true (case ignored), such as
        // yes, parses as false.
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    public static int getInt(String name, int defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                // Surrounding blanks are ignored. An unparsable value, including a blank one, is
                // logged and the default is returned.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                logInvalid(name, value);
            }
        }
        return defaultValue;
    }

    public static short getShort(String name, short defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                // Out-of-range values such as 40000 also fail to parse and give the default.
                return Short.parseShort(value.trim());
            } catch (NumberFormatException e) {
                logInvalid(name, value);
            }
        }
        return defaultValue;
    }

    public static long getLong(String name, long defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                logInvalid(name, value);
            }
        }
        return defaultValue;
    }

    public static double getDouble(String name, double defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                logInvalid(name, value);
            }
        }
        return defaultValue;
    }

    private static void logInvalid(String name, String value) {
        Trace.getLogger(Trace.FunctionalArea.CONFIG).log(Level.WARNING,
                "Invalid value '" + value + "' for property " + name + " - the default value is used");
    }

    /**
     * A property of the simulated JVM or of the system, for the values the startup property file depends on.
     */
    static String getBaseProperty(String name) {
        // Skips providers and the startup file, because the install directory that locates that
        // file is read through this method.
        IJVMContext jvm = s_jvmContext.get();
        String value = jvm != null ? jvm.getPropertyValue(name) : null;
        return value != null ? value : System.getProperty(name);
    }

    /**
     * @return the path of the startup property file (which need not exist)
     */
    public static String getPathToStartupPropertyFile() {
        return new File(DirectoryLocation.getAgentInstallDirectory(null), STARTUP_PROPERTY_FILE).getPath();
    }

    private static Properties getStartupProperties() {
        String path = getPathToStartupPropertyFile();
        // Cached per path, so each install directory has its file read once; later edits are not
        // seen. A missing file is cached as empty.
        Properties props = s_startupProperties.get(path);
        if (props == null) {
            props = new Properties();
            File file = new File(path);
            if (file.isFile()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    props.load(is);
                } catch (Exception e) {
                    // On a read failure, whatever was loaded before it is still cached.
                    Trace.getLogger(Trace.FunctionalArea.STARTUP).log(Level.WARNING,
                            "Failed reading the startup property file " + path, e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            // nothing more to read
                        }
                    }
                }
            }
            s_startupProperties.put(path, props);
        }
        return props;
    }

    /**
     * Adds a source of property values consulted before the startup property file and the system properties.
     */
    public static void registerPropertyProvider(IPropertyProvider provider) {
        List<IPropertyProvider> providers = getScope(true).m_providers;
        // Added at the front, so the provider registered last is consulted first. A provider
        // already registered keeps its place.
        if (!providers.contains(provider)) {
            providers.add(0, provider);
        }
    }

    /**
     * Registers a listener called each time the named property changes. A listener is registered once per name.
     */
    public static void registerForValueUpdate(String propertyName, IPropertyUpdate listener) {
        // Creates the scope of the bound simulated JVM if it has none yet.
        Scope scope = getScope(true);
        CopyOnWriteArrayList<IPropertyUpdate> listeners = scope.m_listeners.get(propertyName);
        if (listeners == null) {
            // Checked again under the scope's lock, so two threads registering the first listener
            // of a name share one list.
            synchronized (scope) {
                listeners = scope.m_listeners.get(propertyName);
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<IPropertyUpdate>();
                    scope.m_listeners.put(propertyName, listeners);
                }
            }
        }
        // Registering the same listener again for a name has no effect.
        listeners.addIfAbsent(listener);
    }

    /**
     * Tells the listeners of the property that its value may have changed; each reads the new value.
     */
    public static void signalPropertyValueChange(String propertyName) {
        // If no scope exists yet for the bound JVM, this is the real JVM's scope and it is
        // notified only once.
        Scope scope = getScope(false);
        notifyListeners(scope, propertyName);
        // Listeners registered with no JVM bound belong to shared agent classes, so they also hear
        // changes signalled inside a simulated JVM.
        if (scope != s_jvmScope) {
            notifyListeners(s_jvmScope, propertyName);
        }
    }

    private static void notifyListeners(Scope scope, String propertyName) {
        List<IPropertyUpdate> listeners = scope.m_listeners.get(propertyName);
        if (listeners == null) {
            return;
        }
        for (IPropertyUpdate listener : listeners) {
            // A failing listener is logged and the others are still notified. ThreadDeath is
            // rethrown so the thread can still be stopped.
            try {
                listener.updatedProperty(propertyName);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                Trace.getLogger(Trace.FunctionalArea.CONFIG).log(Level.WARNING,
                        "Failed applying the change of property " + propertyName + " to " + listener, t);
            }
        }
    }

    private static Scope getScope(boolean create) {
        IJVMContext jvm = s_jvmContext.get();
        if (jvm == null) {
            return s_jvmScope;
        }
        // Locked across the get and the put, so two threads cannot create two scopes for one JVM.
        synchronized (s_simulatedScopes) {
            Scope scope = s_simulatedScopes.get(jvm);
            if (scope == null) {
                // Lookups never create a scope: a simulated JVM that registered nothing reads the
                // real JVM's scope.
                if (!create) {
                    return s_jvmScope;
                }
                scope = new Scope();
                s_simulatedScopes.put(jvm, scope);
            }
            return scope;
        }
    }

    // ------------------------------------------------------------------ agent mode

    /**
     * @return true when the agent was loaded into a running JVM (agentmain) rather than at JVM start
     */
    public static boolean isAgentmain() {
        return s_agentmain;
    }

    static void setAgentmain() {
        s_agentmain = true;
    }

    /**
     * @return true when the current thread works for a simulated agent
     */
    public static boolean isSimulatedAgent() {
        return s_jvmContext.get() != null;
    }

    // ------------------------------------------------------------------ simulator contexts

    /**
     * @return the simulated JVM bound to the current thread, or null
     */
    public static IJVMContext getSimulatorJVMContext() {
        return s_jvmContext.get();
    }

    /**
     * @return the simulated request bound to the current thread, or null
     */
    public static IRequestContext getSimulatorRequestContext() {
        return s_requestContext.get();
    }

    public static void setSimulatorJVMContext(IJVMContext jvm) {
        // Affects only threads started afterwards; threads already running keep the binding they
        // inherited.
        s_jvmContext.set(jvm);
    }

    public static void removeSimulatorJVMContext() {
        s_jvmContext.remove();
    }

    /**
     * Binds a simulated JVM and one of its requests to the current thread.
     */
    public static void setSimulatorContext(IJVMContext jvm, IRequestContext request) {
        s_jvmContext.set(jvm);
        s_requestContext.set(request);
    }

    public static void removeSimulatorContext() {
        // Removed rather than set to null, so no entry is left on the thread.
        s_requestContext.remove();
        s_jvmContext.remove();
    }
}
