package oracle.apmaas.agent.agtutil.metric;

import java.lang.instrument.Instrumentation;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Tracks the instances of agent core types handed to {@link #track(Object)} (through Trace.track), when the
 * property oracle.apmaas.agent.objectTracker.enable is true: {@link #dump()} gives per type how many tracked
 * instances are still reachable, how many were tracked, and their shallow size when the JVM's Instrumentation is
 * known. The status log shows the dump every status period, which makes leaks of core types visible.
 */
public class ObjectTracker
{
    /**
     * Read once when the class initializes, so changing the property later has no effect.
     */
    private static final boolean s_enabled = GlobalDefinitions.getBoolean("oracle.apmaas.agent.objectTracker.enable", false);
    private static final ObjectTracker s_tracker = new ObjectTracker();
    private static volatile Instrumentation s_instrumentation;

    private final ReferenceQueue<Object> m_queue = new ReferenceQueue<Object>();
    private final ConcurrentHashMap<String, Counts> m_counts = new ConcurrentHashMap<String, Counts>();
    /** keeps the references themselves reachable until their object is collected */
    private final Set<TrackedRef> m_refs = ConcurrentHashMap.<TrackedRef>newKeySet();

    public static boolean isEnabled()
    {
        return s_enabled;
    }

    public static ObjectTracker getObjectTracker()
    {
        return s_tracker;
    }

    /**
     * @param instrumentation the JVM's Instrumentation of the agent (null when the agent runs without one)
     */
    public static void setInstrumentation(Instrumentation instrumentation)
    {
        s_instrumentation = instrumentation;
    }

    /**
     * @return the JVM's Instrumentation, or null if unknown
     */
    public static Instrumentation getInstrumentation()
    {
        return s_instrumentation;
    }

    /**
     * Tracks the object (if tracking is enabled).
     *
     * @return the object
     */
    public <T> T track(T obj)
    {
        // When tracking is disabled, or the object is null, nothing is counted and the argument
        // comes back unchanged, so callers can wrap any expression.
        if (!s_enabled || obj == null)
        {
            return obj;
        }
        // Collected instances are drained first so that live counts never include dead objects.
        expunge();
        String type = obj.getClass().getName();
        Counts counts = m_counts.get(type);
        if (counts == null)
        {
            Counts created = new Counts();
            // Two threads racing on a new type both end up with the Counts that won putIfAbsent,
            // and the loser's instance is discarded.
            counts = m_counts.putIfAbsent(type, created);
            counts = counts != null ? counts : created;
        }
        Instrumentation inst = s_instrumentation;
        // The size is kept with the reference so expunge subtracts exactly what was added, even if
        // Instrumentation is set in between. Without Instrumentation the size is 0.
        long size = inst != null ? inst.getObjectSize(obj) : 0;
        counts.live.incrementAndGet();
        counts.tracked.incrementAndGet();
        counts.bytes.addAndGet(size);
        // The set holds the reference strongly. A WeakReference that is itself collected is never
        // enqueued, and its live count would never go down.
        m_refs.add(new TrackedRef(obj, m_queue, counts, size));
        return obj;
    }

    /**
     * @return one line per tracked type "type: live/tracked [kb]", or an empty string when nothing was tracked
     */
    public String dump()
    {
        expunge();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Counts> entry : new TreeMap<String, Counts>(m_counts).entrySet())
        {
            Counts counts = entry.getValue();
            // Only the first entry gets the header, so an empty tracker dumps as an empty string.
            sb.append(sb.length() == 0 ? "Tracked objects (live/tracked): " : ", ");
            String type = entry.getKey();
            // Entries are sorted by full class name but labelled by simple name, e.g. "a.b.Foo"
            // shows as "Foo".
            sb.append(type.substring(type.lastIndexOf('.') + 1)).append(": ").append(counts.live.get()).append('/').append(counts.tracked.get());
            if (s_instrumentation != null)
            {
                // Example: 3072 bytes gives " 3.0kb".
                sb.append(String.format(" %1.1fkb", counts.bytes.get() / 1024.0));
            }
        }
        return sb.toString();
    }

    private void expunge()
    {
        TrackedRef ref;
        while ((ref = (TrackedRef)m_queue.poll()) != null)
        {
            // Decrementing only when the reference was still in the set keeps a type from being
            // counted down twice.
            if (m_refs.remove(ref))
            {
                ref.counts.live.decrementAndGet();
                ref.counts.bytes.addAndGet(-ref.size);
            }
        }
    }

    private static class Counts
    {
        final AtomicLong live = new AtomicLong();
        final AtomicLong tracked = new AtomicLong();
        final AtomicLong bytes = new AtomicLong();
    }

    private static class TrackedRef extends WeakReference<Object>
    {
        final Counts counts;
        final long size;

        TrackedRef(Object referent, ReferenceQueue<Object> queue, Counts counts, long size)
        {
            super(referent, queue);
            this.counts = counts;
            this.size = size;
        }
    }
}
