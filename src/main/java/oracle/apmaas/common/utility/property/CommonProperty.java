package oracle.apmaas.common.utility.property;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.apmaas.common.utility.security.EncryptionProvider;

/**
 * Property access for the common classes. A value comes from the registered {@link ICommonPropertyProvider}
 * (the agent's property manager, which knows the startup property file and the remote configuration), then
 * from the system properties. The registration key is the decrypted one handed to
 * {@link EncryptionProvider#setRegistrationKey(String)}, when one was set.
 * <p>
 * Change listeners ({@link DynamicPropertyInt}) are kept here and forwarded to the provider, also to a provider
 * registered after them; registering a provider makes every listener re-read its value.
 */
public class CommonProperty
{
    private static final String REGISTRATION_KEY = "oracle.apmaas.common.registrationKey";

    private static volatile ICommonPropertyProvider s_provider;

    // property name -> listeners; one dispatcher per name is registered with the provider
    private static final Map<String, List<ICommonPropertyChange>> s_listeners =
            new ConcurrentHashMap<String, List<ICommonPropertyChange>>();

    /**
     * @return the value of the property, or null if it is not set
     */
    public static String getProperty(String name)
    {
        // Once set, the registration key kept by EncryptionProvider takes precedence over the
        // provider and the system properties, so the configured encrypted value is not returned.
        if (REGISTRATION_KEY.equals(name) && EncryptionProvider.getRegistrationKey() != null)
        {
            return EncryptionProvider.getRegistrationKey();
        }
        ICommonPropertyProvider provider = s_provider;
        String value = (provider != null) ? provider.getCommonProperty(name) : null;
        // A null from the provider falls through to the system property of the same name.
        return (value != null) ? value : System.getProperty(name);
    }

    public static boolean getBoolean(String name, boolean defaultValue)
    {
        String value = getProperty(name);
        // Blank gives the default. Any text other than "true" (in any case) gives false.
        return (value == null || value.trim().length() == 0) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(String name, int defaultValue)
    {
        String value = getProperty(name);
        if (value != null)
        {
            try
            {
                // Text that is not an int gives the default, including values beyond int range
                // such as "3000000000".
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                // fall back to the default
            }
        }
        return defaultValue;
    }

    /**
     * Sets the provider consulted before the system properties, forwards the known change listeners to it and
     * lets them re-read their values.
     */
    public static void registerPropertyProvider(ICommonPropertyProvider provider)
    {
        // Setting the provider and forwarding the names under one lock means a concurrent
        // registerForPropertyChange either sees the new provider or finds its name in the key set.
        // Either way, each name gets exactly one dispatcher with this provider.
        synchronized (s_listeners)
        {
            s_provider = provider;
            for (String name : s_listeners.keySet())
            {
                provider.registerForCommonPropertyChange(name, new Dispatcher());
            }
        }
        // Listeners run outside the lock and re-read their values, now through the new provider.
        for (Map.Entry<String, List<ICommonPropertyChange>> entry : s_listeners.entrySet())
        {
            for (ICommonPropertyChange listener : entry.getValue())
            {
                listener.propertyValueChanged(entry.getKey());
            }
        }
    }

    /**
     * Registers a listener for changes of the named property.
     */
    static void registerForPropertyChange(String name, ICommonPropertyChange listener)
    {
        synchronized (s_listeners)
        {
            // Only the first listener of a name registers a dispatcher; later ones join the list
            // that dispatcher reads.
            List<ICommonPropertyChange> listeners = s_listeners.get(name);
            if (listeners == null)
            {
                // Copy-on-write so a dispatcher can iterate while listeners are being added.
                listeners = new CopyOnWriteArrayList<ICommonPropertyChange>();
                s_listeners.put(name, listeners);
                if (s_provider != null)
                {
                    s_provider.registerForCommonPropertyChange(name, new Dispatcher());
                }
            }
            listeners.add(listener);
        }
    }

    /** Forwards a change signalled by the provider to every listener of the property. */
    private static class Dispatcher implements ICommonPropertyChange
    {
        public void propertyValueChanged(String propertyName)
        {
            // Looked up on each call, so listeners added after this dispatcher was registered are
            // reached too.
            List<ICommonPropertyChange> listeners = s_listeners.get(propertyName);
            if (listeners != null)
            {
                for (ICommonPropertyChange listener : listeners)
                {
                    listener.propertyValueChanged(propertyName);
                }
            }
        }
    }
}
