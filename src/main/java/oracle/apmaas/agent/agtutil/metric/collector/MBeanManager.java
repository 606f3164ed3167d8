/*
 * Keeps a static map from caller keys to MetricMBean instances registered in the platform MBean
 * server. registerMBean builds the MBean and registers it under an ObjectName, updateMetricMBean
 * swaps its metric object by key, and unregisterMBean removes it from both the map and the server.
 * Registration and removal are synchronized on the class, while lookups and updates use the
 * concurrent map without that lock. Each MetricMBean rebuilds a delegate view on every update,
 * either a StandardMBean over the metric's *MXBean interface or a FieldView copying its public
 * fields, and answers every JMX read through it.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Publishes metric objects as MBeans of the platform MBean server, by key. Each MBean is a {@link MetricMBean}
 * whose metric object is replaced on every update, so JMX clients keep one MBean per key.
 */
public class MBeanManager
{
    /**
     * Keyed by the caller's key, not by ObjectName, so unregisterMBean needs the name stored in
     * the MetricMBean; the concurrent map lets the unlocked readers below run beside the
     * synchronized writers.
     */
    private static final Map<String, MetricMBean> s_mbeans = new ConcurrentHashMap<String, MetricMBean>();

    public static boolean isRegistered(String key)
    {
        // Answers from the map only, without asking the MBean server, so it is true from a
        // successful registerMBean until unregisterMBean for that key.
        return s_mbeans.containsKey(key);
    }

    /**
     * Registers the metric under the name (replacing an MBean already registered under that name).
     */
    public static synchronized void registerMBean(String key, ObjectName name, Object metric) throws JMException
    {
        MBeanServer server = MBeanHelper.getPlatformMBeanServer();
        // MBeanServer.registerMBean throws InstanceAlreadyExistsException for a taken name, so
        // whatever holds the name is removed first.
        if (server.isRegistered(name))
        {
            server.unregisterMBean(name);
        }
        // The constructor already builds the view, which the server needs when it asks for
        // getMBeanInfo during registration.
        MetricMBean mbean = new MetricMBean(name, metric);
        server.registerMBean(mbean, name);
        // Reached only if registration succeeded; on a JMException the map is left as it was,
        // although an MBean previously under that name has already been unregistered.
        s_mbeans.put(key, mbean);
    }

    /**
     * Replaces the metric object of a registered MBean.
     */
    public static void updateMetricMBean(String key, Object metric)
    {
        // No lock is taken; an update for a key that was never registered, or was unregistered, is
        // dropped without notice.
        MetricMBean mbean = s_mbeans.get(key);
        if (mbean != null)
        {
            mbean.update(metric);
        }
    }

    public static MetricMBean getMetricMBean(String key)
    {
        return s_mbeans.get(key);
    }

    public static synchronized void unregisterMBean(String key)
    {
        // The key leaves the map before the server call, so even when unregistering fails (logged
        // at FINE) the key no longer counts as registered.
        MetricMBean mbean = s_mbeans.remove(key);
        if (mbean != null)
        {
            try
            {
                MBeanHelper.getPlatformMBeanServer().unregisterMBean(mbean.m_name);
            }
            catch (JMException e)
            {
                Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINE, "Could not unregister MBean " + mbean.m_name, e);
            }
        }
    }

    /**
     * The MBean of a metric object. A metric object implementing an interface named *MXBean is shown through that
     * interface (MXBean mapping); any other object through its public fields (names from {@link MetricField}).
     * The attribute values are those of the last {@link #compute()}.
     */
    public static class MetricMBean implements DynamicMBean
    {
        private final ObjectName m_name;
        /**
         * Both fields are volatile and the view is replaced whole, so a JMX read sees either the
         * old or the new view, never a half-built one.
         */
        private volatile Object m_metric;
        private volatile DynamicMBean m_view;

        MetricMBean(ObjectName name, Object metric)
        {
            m_name = name;
            m_metric = metric;
            compute();
        }

        void update(Object metric)
        {
            m_metric = metric;
            compute();
        }

        /**
         * Takes the attribute values from the current metric object.
         */
        @SuppressWarnings("unchecked")
        public void compute()
        {
            // Read once so the interface lookup and the view are built from the same object even
            // if update runs concurrently; the metric must be non-null, as getClass would throw
            // NullPointerException.
            Object metric = m_metric;
            DynamicMBean view = null;
            Class<?> mxbean = getMXBeanInterface(metric.getClass());
            if (mxbean != null)
            {
                try
                {
                    // With the MXBean flag the wrapper calls the interface's getters at each read
                    // and maps their types to open types; it throws IllegalArgumentException if
                    // the interface breaks the MXBean rules.
                    view = new StandardMBean(metric, (Class<Object>)mxbean, true);
                }
                catch (IllegalArgumentException e)
                {
                    Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINE, mxbean.getName() + " is not a compliant MXBean", e);
                }
            }
            // Falls back to the field snapshot both when no *MXBean interface exists and when that
            // interface was rejected.
            m_view = view != null ? view : new FieldView(metric);
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
        {
            return m_view.getAttribute(attribute);
        }

        @Override
        public AttributeList getAttributes(String[] attributes)
        {
            return m_view.getAttributes(attributes);
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException
        {
            throw new AttributeNotFoundException("Metric attributes are read-only: " + attribute.getName());
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes)
        {
            // Under the DynamicMBean contract the returned list holds the attributes that were
            // set, so an empty list reports that none were.
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException
        {
            throw new ReflectionException(new NoSuchMethodException(actionName), "Metric MBeans have no operations");
        }

        @Override
        public MBeanInfo getMBeanInfo()
        {
            // For a FieldView the attribute list is the one taken at the last compute, so
            // attributes can appear or vanish between updates.
            return m_view.getMBeanInfo();
        }
    }

    /**
     * @return the first interface named *MXBean that the class or a superclass implements, or null
     */
    static Class<?> getMXBeanInterface(Class<?> type)
    {
        // Checks only the interfaces each class declares directly, subclass before superclass,
        // matching on the fully qualified name: if class A extends B and B implements FooMXBean, A
        // yields FooMXBean, but an interface merely extending FooMXBean is matched only if its own
        // name ends in MXBean.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Class<?> intf : c.getInterfaces())
            {
                if (intf.getName().endsWith("MXBean"))
                {
                    return intf;
                }
            }
        }
        return null;
    }

    /**
     * Snapshot of the public instance fields of simple type (numbers, atomics, booleans, strings) as attributes.
     */
    private static class FieldView implements DynamicMBean
    {
        private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();
        private final MBeanInfo m_info;

        FieldView(Object metric)
        {
            List<MBeanAttributeInfo> infos = new ArrayList<MBeanAttributeInfo>();
            // getFields returns public fields including inherited ones; a primitive field comes
            // back boxed, so an int field yields an Integer.
            for (Field field : metric.getClass().getFields())
            {
                if (Modifier.isStatic(field.getModifiers()))
                {
                    continue;
                }
                Object value;
                try
                {
                    value = field.get(metric);
                }
                catch (IllegalAccessException e)
                {
                    continue;
                }
                // Atomics are unwrapped to their current value: a public AtomicLong holding 5
                // becomes the Long attribute 5.
                if (value instanceof AtomicLong)
                {
                    value = ((AtomicLong)value).get();
                }
                else if (value instanceof AtomicInteger)
                {
                    value = ((AtomicInteger)value).get();
                }
                else if (value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String))
                {
                    continue;
                }
                // A null value falls back to the declared type, so a null Long field is kept as a
                // java.lang.Long attribute while a null Object field is skipped below.
                Class<?> type = value != null ? value.getClass() : field.getType();
                if (!(Number.class.isAssignableFrom(type) || type == Boolean.class || type == String.class))
                {
                    continue;
                }
                MetricField named = field.getAnnotation(MetricField.class);
                // Uses a non-empty MetricField name, else the field name with its first letter
                // upper-cased: requestCount becomes RequestCount.
                String name = named != null && named.name().length() > 0 ? named.name()
                        : Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
                m_values.put(name, value);
                // Readable, not writable, and not an is-getter.
                infos.add(new MBeanAttributeInfo(name, type.getName(), name, true, false, false));
            }
            // MBeanInfo treats the null constructor, operation and notification arrays as empty.
            m_info = new MBeanInfo(metric.getClass().getName(), "Metric " + metric.getClass().getSimpleName(),
                    infos.toArray(new MBeanAttributeInfo[infos.size()]), null, null, null);
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException
        {
            // containsKey is needed because a stored value may be null, which get alone cannot
            // tell from a missing attribute.
            if (!m_values.containsKey(attribute))
            {
                throw new AttributeNotFoundException(attribute);
            }
            return m_values.get(attribute);
        }

        @Override
        public AttributeList getAttributes(String[] attributes)
        {
            AttributeList list = new AttributeList();
            for (String name : attributes)
            {
                // Unknown names are left out of the result rather than failing the whole call.
                if (m_values.containsKey(name))
                {
                    list.add(new Attribute(name, m_values.get(name)));
                }
            }
            return list;
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException
        {
            throw new AttributeNotFoundException(attribute.getName());
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException
        {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }

        @Override
        public MBeanInfo getMBeanInfo()
        {
            return m_info;
        }
    }
}
