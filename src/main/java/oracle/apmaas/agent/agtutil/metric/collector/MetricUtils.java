/*
 * Groups three independent static helpers. ObjectHelper sizes an object graph with an explicit
 * stack and an identity set, taking each object's size from Instrumentation or from a per-class
 * Layout cached in s_layouts. ConfigHelper turns nullable settings into a MetricConfig, falling
 * back to a default for each missing value. ReportHelper writes pretty-printed JSON report files
 * named prefix_timestamp.json into the agent log directory and prunes the oldest ones. The layout
 * cache is the only state kept between calls.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.apmaas.agent.agtutil.metric.ObjectTracker;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.IMetricCollectorSettings;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;

/**
 * Helpers of the metric collection: object sizes, configuration conversion and JSON report files.
 */
public class MetricUtils
{
    /**
     * Deep (retained graph) size of objects.
     */
    public static class ObjectHelper
    {
        /**
         * These sizes feed only the field-based estimate, which is used when no Instrumentation is
         * in play.
         */
        private static final int HEADER = 12;
        private static final int REFERENCE = 4;
        private static final int ARRAY_HEADER = 16;
        /** estimated bytes of the entry node of a map whose internals cannot be read */
        private static final int MAP_ENTRY = 32;

        /**
         * Holds one Layout per class, so reflection over fields runs once per class for every walk
         * that follows.
         */
        private static final Map<Class<?>, Layout> s_layouts = new ConcurrentHashMap<Class<?>, Layout>();

        /**
         * @return the deep size in bytes, measured with the agent's Instrumentation when it has one
         */
        public static long getDeepSize(Object root)
        {
            // Uses Instrumentation by default; when ObjectTracker has none, inst becomes null and
            // the walk falls back to estimates.
            return getDeepSize(root, true);
        }

        /**
         * Walks the object graph from root (each object counted once; classes, class loaders and threads are not
         * followed). Objects of JDK classes whose fields cannot be read are sized shallowly; maps and collections
         * among them are followed through their entries.
         *
         * @param useInstrumentation true to measure each object with the agent's Instrumentation (when it has
         *                           one, see {@link ObjectTracker}), false to estimate it from its fields
         * @return the deep size in bytes
         */
        public static long getDeepSize(Object root, boolean useInstrumentation)
        {
            // A null inst selects estimate(o, type) for every object in this walk.
            Instrumentation inst = useInstrumentation ? ObjectTracker.getInstrumentation() : null;
            // Membership goes by identity, not equals, so distinct but equal objects are each
            // counted, and cycles end because an object already seen is skipped.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            // An explicit stack instead of recursion, so a long chain such as a linked list cannot
            // exhaust the call stack.
            ArrayDeque<Object> stack = new ArrayDeque<Object>();
            // A null root leaves the stack empty, and the result is 0.
            if (root != null)
            {
                stack.push(root);
            }
            long total = 0;
            while (!stack.isEmpty())
            {
                Object o = stack.pop();
                // The add happens before the type test, so a Class, ClassLoader or Thread is
                // marked as seen but adds nothing, not even its own shallow size.
                if (!visited.add(o) || o instanceof Class || o instanceof ClassLoader || o instanceof Thread)
                {
                    continue;
                }
                Class<?> type = o.getClass();
                // Counted before its fields are read, so an object whose fields then fail to read
                // still contributes its own size.
                total += inst != null ? inst.getObjectSize(o) : estimate(o, type);
                try
                {
                    if (type.isArray())
                    {
                        // Primitive arrays hold no references, since their elements are already
                        // inside the array's size; any reference array, such as String[], can be
                        // cast to Object[].
                        if (!type.getComponentType().isPrimitive())
                        {
                            pushAll(stack, Arrays.asList((Object[])o));
                        }
                        continue;
                    }
                    // A layout is unreadable when setAccessible failed on one of its reference
                    // fields; such objects go to the Map or Collection branches or are left as a
                    // leaf.
                    Layout layout = getLayout(type);
                    if (layout.readable)
                    {
                        // Holds reference fields declared by the class and all its superclasses.
                        for (Field field : layout.references)
                        {
                            Object value = field.get(o);
                            if (value != null)
                            {
                                stack.push(value);
                            }
                        }
                    }
                    else if (o instanceof Map)
                    {
                        // Walked through the public entry API. Each entry adds MAP_ENTRY even when
                        // sizes come from Instrumentation: a map with 3 entries adds 96 bytes on
                        // top of its shallow size.
                        Map<?, ?> map = (Map<?, ?>)o;
                        for (Map.Entry<?, ?> entry : map.entrySet())
                        {
                            total += MAP_ENTRY;
                            pushAll(stack, Arrays.asList(entry.getKey(), entry.getValue()));
                        }
                    }
                    else if (o instanceof Collection)
                    {
                        // Elements are followed, but no overhead is added for the collection's
                        // internal nodes.
                        pushAll(stack, (Collection<?>)o);
                    }
                }
                catch (Exception e)
                {
                    // concurrently modified or unreadable: the object counts with what was seen
                }
            }
            // The sum of all sizes counted, in bytes.
            return total;
        }

        /**
         * Nulls are dropped here, so the stack only ever holds objects that need sizing.
         */
        private static void pushAll(ArrayDeque<Object> stack, Collection<?> values)
        {
            for (Object value : values)
            {
                if (value != null)
                {
                    stack.push(value);
                }
            }
        }

        /**
         * Arrays take 16 plus length times element size, rounded up to 8: int[10] is 16+40=56,
         * byte[5] is 21 and becomes 24, Object[3] is 28 and becomes 32.
         */
        private static long estimate(Object o, Class<?> type)
        {
            if (type.isArray())
            {
                Class<?> component = type.getComponentType();
                return align(ARRAY_HEADER + (long)Array.getLength(o) * (component.isPrimitive() ? sizeOf(component) : REFERENCE));
            }
            return getLayout(type).shallowSize;
        }

        /**
         * Any non-primitive type counts as one reference of 4 bytes.
         */
        private static int sizeOf(Class<?> type)
        {
            if (type == long.class || type == double.class)
                return 8;
            if (type == int.class || type == float.class)
                return 4;
            if (type == short.class || type == char.class)
                return 2;
            if (type == byte.class || type == boolean.class)
                return 1;
            return REFERENCE;
        }

        private static long align(long size)
        {
            // Rounds up to a multiple of 8: (21+7) & ~7 = 24, and 24 stays 24.
            return (size + 7) & ~7L;
        }

        /**
         * Check then put without locking, so two threads may each build a layout for the same
         * class; both are built from the same class and so are equal, and the later put wins.
         */
        private static Layout getLayout(Class<?> type)
        {
            Layout layout = s_layouts.get(type);
            if (layout == null)
            {
                layout = new Layout(type);
                s_layouts.put(type, layout);
            }
            return layout;
        }

        /**
         * Shallow size and readable reference fields of a class.
         */
        private static class Layout
        {
            final long shallowSize;
            final List<Field> references = new ArrayList<Field>();
            boolean readable = true;

            /**
             * Shallow size is the header plus every instance field up the superclass chain, with
             * no padding between fields, then rounded to 8: one int and one reference give
             * 12+4+4=20, which becomes 24.
             */
            Layout(Class<?> type)
            {
                long size = HEADER;
                for (Class<?> c = type; c != null; c = c.getSuperclass())
                {
                    for (Field field : c.getDeclaredFields())
                    {
                        if (Modifier.isStatic(field.getModifiers()))
                        {
                            continue;
                        }
                        size += sizeOf(field.getType());
                        // After the first failure no further references are collected, but field
                        // sizes still add up, so shallowSize stays complete.
                        if (!field.getType().isPrimitive() && readable)
                        {
                            try
                            {
                                // On module-protected JDK classes this throws a RuntimeException,
                                // such as InaccessibleObjectException, which marks the whole
                                // layout unreadable.
                                field.setAccessible(true);
                                references.add(field);
                            }
                            catch (RuntimeException notOpen)
                            {
                                readable = false;
                            }
                        }
                    }
                }
                shallowSize = align(size);
            }
        }
    }

    /**
     * Conversion of the "MetricCollector" configuration.
     */
    public static class ConfigHelper
    {
        /**
         * @param settings the configuration, or null for the defaults
         * @return the collector settings (JMX on, {@link MetricConfig#DEFAULT_COLLECTION_INTERVAL}, nothing disabled
         *         where not configured)
         */
        public static MetricConfig convert(IMetricCollectorSettings settings)
        {
            // With no settings at all: JMX on, the default interval and no disabled metrics.
            if (settings == null)
            {
                return new MetricConfig(true, MetricConfig.DEFAULT_COLLECTION_INTERVAL, null);
            }
            // Each value falls back on its own: a null enableJmx means true, and a null interval
            // means the default. The MetricConfig constructor also replaces an interval of 0 or
            // less with the default, and a null disabled list with an empty set.
            Boolean enableJmx = settings.getEnableJmx();
            Integer interval = settings.getCollectionInterval();
            return new MetricConfig(enableJmx == null || enableJmx.booleanValue(),
                    interval == null ? MetricConfig.DEFAULT_COLLECTION_INTERVAL : interval.intValue(), settings.getDisabledMetrics());
        }
    }

    /**
     * JSON report files "&lt;prefix&gt;_&lt;timestamp&gt;.json" in the agent log directory.
     */
    public static class ReportHelper
    {
        public static void writeJsonReport(String prefix, long timestamp, Object report)
        {
            // Without a log directory nothing is written; getReportDirectory has already logged
            // this at FINE.
            File dir = getReportDirectory();
            if (dir == null)
            {
                return;
            }
            // Example: prefix "heap" with timestamp 12345 gives heap_12345.json; FileOutputStream
            // replaces an existing file of that name.
            File file = new File(dir, prefix + "_" + timestamp + ".json");
            OutputStream out = null;
            try
            {
                out = new FileOutputStream(file);
                JacksonUtils.getInstance().writerWithDefaultPrettyPrinter().writeValue(out, report);
            }
            catch (IOException e)
            {
                // Only IOException is caught; it is logged at WARNING and the method returns,
                // possibly leaving a partly written file.
                Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.WARNING, "Could not write report " + file, e);
            }
            finally
            {
                // The stream is closed in every case; an error while closing is ignored.
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ignore)
                    {
                    }
                }
            }
        }

        /**
         * Deletes the oldest reports of the prefix so that at most keep remain.
         */
        public static void deleteOldJsonReport(String prefix, int keep)
        {
            File dir = getReportDirectory();
            // listFiles returns null when the path is not a directory or cannot be read, and then
            // nothing is pruned.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null)
            {
                return;
            }
            List<String> names = new ArrayList<String>();
            for (File file : files)
            {
                if (file.getName().startsWith(prefix + "_") && file.getName().endsWith(".json"))
                {
                    names.add(file.getName());
                }
            }
            // the names differ only by their timestamp, so name order is time order
            Collections.sort(names);
            // Deletes the first size - keep names, which are the oldest: with 5 reports and keep
            // 2, indices 0 to 2 go. When keep is at least the count, nothing is deleted.
            for (int i = 0; i < names.size() - keep; i++)
            {
                // A failed delete is only logged, and the file stays.
                if (!new File(dir, names.get(i)).delete())
                {
                    Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINE, "Could not delete report " + names.get(i));
                }
            }
        }

        private static File getReportDirectory()
        {
            // Only the path is wrapped; the directory is not created or checked to exist.
            String dir = DirectoryLocation.getAgentLogDirectory();
            if (dir == null)
            {
                Trace.getLogger(Trace.FunctionalArea.METRIC).log(Level.FINE, "No agent log directory for metric reports");
                return null;
            }
            return new File(dir);
        }
    }
}
