package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Access to MBeans of the platform MBean server, including WebLogic's runtime MBeans (domain "com.bea"), which
 * WebLogic registers there when it hosts the agent.
 */
public class MBeanHelper
{
    /** true when WebLogic's ServerRuntime MBean is registered in the platform MBean server */
    public static boolean isWeblogicAvailable = !getMBeanInstances(getWeblogicMBeanObjectName("ServerRuntime")).isEmpty();

    public static MBeanServer getPlatformMBeanServer()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * @return the ObjectName, or null if the name is malformed
     */
    public static ObjectName getObjectName(String name)
    {
        try
        {
            return new ObjectName(name);
        }
        catch (MalformedObjectNameException e)
        {
            Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINE, "Malformed MBean name " + name, e);
            return null;
        }
    }

    /**
     * @param type a WebLogic MBean type, e.g. "ThreadPoolRuntime"
     * @return the pattern matching the WebLogic MBeans of that type
     */
    public static ObjectName getWeblogicMBeanObjectName(String type)
    {
        // The trailing ",*" makes this a property pattern that matches MBeans with any further
        // keys. A type containing ',', '=' or ':' makes the name malformed, and the result is
        // null.
        return getObjectName("com.bea:Type=" + type + ",*");
    }

    /**
     * @param name an MBean name, or a pattern of which the first match is taken
     * @return the MBean, or null if it is not registered
     */
    public static MBeanInstance getMBeanInstance(ObjectName name)
    {
        List<MBeanInstance> instances = getMBeanInstances(name);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * @return every registered MBean matching the name or pattern (empty if none)
     */
    public static List<MBeanInstance> getMBeanInstances(ObjectName name)
    {
        List<MBeanInstance> result = new ArrayList<MBeanInstance>();
        // A null name, as returned for a malformed one, gives an empty list instead of an
        // exception.
        if (name != null)
        {
            MBeanServer server = getPlatformMBeanServer();
            // queryNames returns a Set, so when several MBeans match, the "first" one that
            // getMBeanInstance picks is in no defined order.
            for (ObjectName found : server.queryNames(name, null))
            {
                result.add(new MBeanInstance(server, found));
            }
        }
        return result;
    }

    /**
     * A registered MBean whose attributes are read with a default for missing or unreadable values.
     */
    public static class MBeanInstance
    {
        private final MBeanServer m_server;
        private final ObjectName m_name;

        MBeanInstance(MBeanServer server, ObjectName name)
        {
            m_server = server;
            m_name = name;
        }

        /**
         * @return the attribute if it is an instance of type, else null
         */
        public Object getAttribute(String name, Class type)
        {
            try
            {
                Object value = m_server.getAttribute(m_name, name);
                // A value of the wrong type is treated like a missing one. Every failure returns
                // null, so the typed overloads fall back to their default.
                return type.isInstance(value) ? value : null;
            }
            catch (Exception e)
            {
                // Logged only at FINEST because optional or unregistered attributes are expected
                // here.
                Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINEST, "Unable to read " + name + " of " + m_name, e);
                return null;
            }
        }

        public String getAttribute(String name, String dflt)
        {
            Object value = getAttribute(name, Object.class);
            return value == null ? dflt : value.toString();
        }

        public int getAttribute(String name, int dflt)
        {
            Number value = (Number)getAttribute(name, Number.class);
            // intValue truncates: a Long of 5000000000 becomes 705032704.
            return value == null ? dflt : value.intValue();
        }

        public long getAttribute(String name, long dflt)
        {
            Number value = (Number)getAttribute(name, Number.class);
            return value == null ? dflt : value.longValue();
        }
    }
}
