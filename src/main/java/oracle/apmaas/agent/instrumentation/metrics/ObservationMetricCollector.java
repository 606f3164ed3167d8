package oracle.apmaas.agent.instrumentation.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the agent's observation work, fed by the handler, the processors and the sender, and taken once per
 * period by the status metric (see {@link #getMetricAndReset()} for the slots).
 */
public class ObservationMetricCollector
{
    private static final int CREATED_REQUEST_METRIC = 0;
    private static final int CREATED_LINK_METRIC = 1;
    private static final int CREATED_INSTANCE = 2;
    private static final int TRANSPORT = 5;
    private static final int LINK_QUEUE_SIZE = 6;
    private static final int REQ_TYPE_QUEUE_SIZE = 7;
    private static final int SAMPLE_QUEUE_SIZE = 8;
    private static final int SENDER_QUEUE_SIZE = 9;
    private static final int CALL_TREE_NODES = 10;
    private static final int CALL_DEPTH_TREE = 11;
    private static final int CONCURRENT_CALL_TREE = 12;
    private static final int TRANSPORT_MTM = 13;
    /**
     * The array holds the 21 slots listed at getMetricAndReset; a slot number above 20 needs SLOTS
     * raised too.
     */
    private static final int SLOTS = 21;

    private static final AtomicIntegerArray s_metrics = new AtomicIntegerArray(SLOTS);
    private static final ConcurrentHashMap<String, AtomicInteger> s_startCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private static final ConcurrentHashMap<String, ActionOverhead> s_overhead = new ConcurrentHashMap<String, ActionOverhead>();
    private static final AtomicLong s_requestTypesTotal = new AtomicLong();

    /**
     * Time spent in a probe (or "app": whole request instances) and how often.
     */
    public static class ActionOverhead
    {
        public final AtomicInteger count = new AtomicInteger();
        /** nanoseconds */
        public final AtomicLong value = new AtomicLong();
    }

    /**
     * Counts an observed operation start of the genre.
     */
    public static void incObservationStartCount(String genre)
    {
        // ConcurrentHashMap takes no null key, so a null genre is counted under "null".
        String key = String.valueOf(genre);
        AtomicInteger count = s_startCounts.get(key);
        if (count == null)
        {
            AtomicInteger created = new AtomicInteger();
            // If another thread inserted first, its counter is used and the new one is dropped, so
            // no start is lost.
            count = s_startCounts.putIfAbsent(key, created);
            count = count != null ? count : created;
        }
        count.incrementAndGet();
    }

    /**
     * @param startedCallTrees call trees (requests) currently in progress
     */
    public static void reportStartedCallTreeInfo(int startedCallTrees)
    {
        // Keeps the highest value of the period, not the latest one.
        max(CONCURRENT_CALL_TREE, startedCallTrees);
    }

    public static void reportCallTreeInfo(int nodes, int maxDepth)
    {
        max(CALL_TREE_NODES, nodes);
        max(CALL_DEPTH_TREE, maxDepth);
    }

    public static void incRequestMetricCount()
    {
        s_metrics.incrementAndGet(CREATED_REQUEST_METRIC);
        // Unlike slot 0, this total is never reset.
        s_requestTypesTotal.incrementAndGet();
    }

    public static void incLinkMetricCount()
    {
        s_metrics.incrementAndGet(CREATED_LINK_METRIC);
    }

    public static void incInstanceCount()
    {
        s_metrics.incrementAndGet(CREATED_INSTANCE);
    }

    public static void reportMetricsQueueSize(int requestTypeCount, int linkCount)
    {
        // These are gauges: each report overwrites the previous value.
        s_metrics.set(REQ_TYPE_QUEUE_SIZE, requestTypeCount);
        s_metrics.set(LINK_QUEUE_SIZE, linkCount);
    }

    public static void reportSampleQueueSize(int size)
    {
        s_metrics.set(SAMPLE_QUEUE_SIZE, size);
    }

    public static void reportSenderQueueSize(int size)
    {
        s_metrics.set(SENDER_QUEUE_SIZE, size);
    }

    /**
     * @param count observations uploaded to the data service
     */
    public static void incTransportCount(int count)
    {
        // Added, not set, so the slot sums the uploads over the period.
        s_metrics.addAndGet(TRANSPORT, count);
    }

    /**
     * @param count observations uploaded on the EM (managed-entity) channel
     */
    public static void incEMTransportCount(int count)
    {
        s_metrics.addAndGet(TRANSPORT_MTM, count);
    }

    /**
     * Adds time spent by a probe (class name) or by the application ("app").
     */
    public static void addOverhead(String probe, long nanos)
    {
        // Same insert race handling as incObservationStartCount.
        ActionOverhead overhead = s_overhead.get(probe);
        if (overhead == null)
        {
            ActionOverhead created = new ActionOverhead();
            overhead = s_overhead.putIfAbsent(probe, created);
            overhead = overhead != null ? overhead : created;
        }
        overhead.count.incrementAndGet();
        overhead.value.addAndGet(nanos);
    }

    /**
     * @return request-type metric updates (completed requests) since the agent started
     */
    public static long getRequestTypesTotal()
    {
        return s_requestTypesTotal.get();
    }

    /**
     * Slots: 0 created request metrics, 1 created link metrics, 2 created instances, 3 observation failures,
     * 4 application failures, 5 transported observations, 6 link queue, 7 request-type queue, 8 sample queue,
     * 9 sender queue, 10 max call tree nodes, 11 max call tree depth, 12 max concurrent call trees,
     * 13 EM-transported observations, 14-19 browser injection counts, 20 SQL id calculations. The queue sizes
     * (6-9) are the last reported values; the other slots restart from 0.
     */
    public static int[] getMetricAndReset()
    {
        int[] result = new int[SLOTS];
        for (int i = 0; i < SLOTS; i++)
        {
            // Queue sizes are read without reset so they carry into the next period; counters and
            // maxima go back to 0, so a max slot reports the peak of one period only.
            boolean gauge = i >= LINK_QUEUE_SIZE && i <= SENDER_QUEUE_SIZE;
            result[i] = gauge ? s_metrics.get(i) : s_metrics.getAndSet(i, 0);
        }
        return result;
    }

    /**
     * @return operation starts per genre since the last call
     */
    public static Map<String, Integer> getMetricDetailsAndReset()
    {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Map.Entry<String, AtomicInteger> entry : s_startCounts.entrySet())
        {
            // Keys stay in the map, so a genre with no starts since the last call appears with 0.
            result.put(entry.getKey(), entry.getValue().getAndSet(0));
        }
        return result;
    }

    /**
     * @return overhead per probe since the last call
     */
    public static Map<String, ActionOverhead> getProbeOverheadAndReset()
    {
        Map<String, ActionOverhead> result = new HashMap<String, ActionOverhead>();
        for (String probe : s_overhead.keySet())
        {
            // Each entry is removed, so the next period starts with fresh counters for that probe.
            ActionOverhead overhead = s_overhead.remove(probe);
            if (overhead != null)
            {
                result.put(probe, overhead);
            }
        }
        return result;
    }

    private static void max(int slot, int value)
    {
        int current;
        // Retries only while the stored value is lower; e.g. a stored 5 with value 3 stays 5, and
        // a stored 5 with value 8 becomes 8 unless another thread changed it first, in which case
        // it compares again.
        while ((current = s_metrics.get(slot)) < value && !s_metrics.compareAndSet(slot, current, value))
        {
            // retry
        }
    }
}
