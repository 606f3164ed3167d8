/*
 * Collects the sampled requests of one request type during an interval and decides which of them
 * get queued for sending. Faulty requests are queued at once, up to a configured count and once
 * per distinct link/fault count pair. Synthetic ones go straight out unless throttled. All others
 * compete for places in three ranked lists: slowest, fastest, and closest to the running mean.
 * update and inspectAndReport both lock the instance, so callers fill a sample and the inspection
 * pass later drains it once, after which it is marked dead and refuses further updates.
 */
package oracle.apmaas.agent.runtime.instances;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.io.JsonStringEncoder;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.instance.IOperationInvocation;
import oracle.apmaas.common.agentToEngine.instance.SamplingReasonEnum;

public class RequestSample {
    private static final Logger logger = Trace.getLogger(Trace.FunctionalArea.INSTANCE);

    /**
     * Count and summed response time of the non-faulty instances offered so far; together they
     * give the mean used by the normal ranking.
     */
    long numPerfInstances = 0;
    long totalResponseTime = 0;
    /**
     * Completion time of the first instance taken into this sample; the interval is over once
     * sampleLifespan has passed since this moment.
     */
    long intervalStartTime;
    /**
     * Cleared by inspectAndReport after draining; update then returns false so the caller fetches
     * a fresh sample.
     */
    public boolean m_alive = true;

    /**
     * Default number of performance instances to send representing each extreme of the spectrum
     * (min, max, normal, etc.)
     */
    private final static short DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC = 1;

    /** Default number of faulty instances to send */
    private final static short DEFAULT_FAULTY_SAMPLES = 2;

    /** Number of samples to send out for faulty invocations */
    private short numFaultyToSend = GlobalDefinitions.getShort("oracle.apmaas.agent.sample.num.faulty",
            DEFAULT_FAULTY_SAMPLES);

    /**
     * Cantor function of the link count and fault count for previously sent
     * faulty requests
     */
    private Set<Integer> faultyCantorIds = new HashSet<Integer>(numFaultyToSend);

    /**
     * Sum of the invocation counts of kept performance instances that were not released; changed
     * in addPerfInstance and updateList and read without the lock through getInvocationCount.
     */
    private volatile int invocationCount = 0;

    /**
     * Add sample to sampler, removing previous samples if necessary.
     * 
     * @param instance
     *            the sample to add
     * @return boolean success value
     */
    protected boolean update(AgentInstanceSample instance) {
        // Locked so an update cannot interleave with inspectAndReport draining the lists and
        // clearing m_alive.
        synchronized (this) {
            if (!m_alive)
                return false;

            // Nothing is stored yet, so this instance opens the interval, and its root link start
            // plus end delta becomes the start time; for example, start 1000 and delta 250 give
            // 1250.
            if (numPerfInstances == 0 && faultyCantorIds.size() == 0) {
                IOperationInvocation root = instance.getRootInvocation();
                intervalStartTime = root.getLinkStartTime() + root.getLinkEndDelta();
            }

            /* Synthetic instances bypass the stored sample and are sent as is, unless throttled. */
            if (SamplingReasonEnum.SYNTHETIC.equals(instance.getSampleReason())) {
                // When throttled, the instance loses its synthetic reason and is handled below
                // like any other fault or performance instance.
                if (!SingletonManager.getSyntheticDyeManager().shouldThrottleSend()) {
                    SingletonManager.getSender().add(instance);
                    if (logger.isLoggable(Level.FINE))
                        logger.log(Level.FINE, "Queuing synthetic instance " + instance);
                    return true;
                } else {
                    instance.setSampleReason(SamplingReasonEnum.NONE);
                }
            }

            if (instance.getRootInvocation().getIsFault()) {
                // Only the first numFaultyToSend distinct faults per interval are queued; later
                // faults, and repeats of an already queued pair, are dropped but still count as a
                // successful update.
                if (faultyCantorIds.size() < numFaultyToSend) {
                    // Pairs link count and fault count into one id; for non-negative counts
                    // different pairs give different ids, so two faults with the same shape are
                    // sent once.
                    int faultyInstanceCantorId = cantor(instance.getLinkCount(), instance.getFaultCount());
                    if (!faultyCantorIds.contains(faultyInstanceCantorId)) {
                        instance.setSampleReason(SamplingReasonEnum.FAULT);
                        SingletonManager.getSender().add(instance);
                        faultyCantorIds.add(faultyInstanceCantorId);
                        if (logger.isLoggable(Level.FINE))
                            logger.log(Level.FINE, "Queuing instance " + instance);
                    }
                }
            } else {
                addPerfInstance(instance);
            }

            // True even when a fault was dropped; only a dead sample makes the caller retry.
            return true;
        }
    }

    /**
     * Cantor function
     * 
     * @param x
     *            argument 1
     * @param y
     *            argument 2
     * @return function result
     */
    private static int cantor(final int x, final int y) {
        // Cantor pairing is the triangular number of x+y plus y; for example, cantor(2,1) =
        // 3*4/2+1 = 7 while cantor(1,2) = 3*4/2+2 = 8.
        return (x + y) * (x + y + 1) / 2 + y;
    }

    private void addPerfInstance(AgentInstanceSample instance) {
        // Counted before the lists are updated so the normal ranking's mean already includes this
        // instance and never divides by zero.
        numPerfInstances++;
        totalResponseTime += instance.getResponseTime();

        // The same instance is offered to each list in turn and may end up kept by several at
        // once.
        updateList(instance, slow);
        updateList(instance, fast);
        updateList(instance, normal);

        // If released() holds after all three offers, its invocations come off the manager's
        // estimate; otherwise they are added to this sample's count.
        if (instance.released())
            SingletonManager.getInstanceManager().decrementInvocationEstimate(instance.getInvocationCount());
        else
            invocationCount += instance.getInvocationCount();
    }

    /**
     * Keeps at most getLimit() instances, each the best seen so far for this characteristic. Below
     * the limit the instance is appended; at the limit the worst kept one is found by a linear
     * scan and replaced only if the new one beats it. Example with slow and limit 1: the list
     * holds 120 ms, then 150 ms arrives, isFirstBetter(150, 120) is true, so 150 replaces 120.
     */
    private void updateList(AgentInstanceSample toAdd, PerformanceCharacteristic performanceCharacteristic) {
        ArrayList<AgentInstanceSample> list = performanceCharacteristic.getInstanceList();

        short limit = performanceCharacteristic.getLimit();

        /* limit <= 0 indicates a disabled instance type */
        if (limit > 0) {
            if (list.size() < limit) {
                list.add(toAdd);
                toAdd.added();
            } else {
                int worstIndex = 0;
                AgentInstanceSample worstObj = list.get(0);
                // worstObj ends as the element that every other one beats; on ties the earliest
                // one stays.
                for (int i = 1; i < list.size(); i++) {
                    if (performanceCharacteristic.isFirstBetter(worstObj, list.get(i))) {
                        worstIndex = i;
                        worstObj = list.get(i);
                    }
                }

                if (performanceCharacteristic.isFirstBetter(toAdd, worstObj)) {
                    list.set(worstIndex, toAdd);

                    toAdd.added();
                    // added and removed are called per list, so the evicted instance is told it
                    // left this list even if another list still holds it.
                    worstObj.removed();

                    // When the evicted instance reports released, its invocation count comes off
                    // both the manager's estimate and this sample's count.
                    if (worstObj.released()) {
                        SingletonManager.getInstanceManager().decrementInvocationEstimate(worstObj.getInvocationCount());
                        invocationCount -= worstObj.getInvocationCount();
                    }
                }
            }
        }
    }

    /**
     * Drains the sample once its interval is over or flush is set. Returns true only after
     * everything kept was queued and the sample is dead, so the caller removes it; false leaves it
     * collecting.
     */
    protected boolean inspectAndReport(long now, long sampleLifespan, boolean flush) {
        synchronized (this) {
            // An empty sample is never reported or retired, whatever its age.
            if (numPerfInstances == 0 && faultyCantorIds.size() == 0)
                return false;

            if ((now - intervalStartTime) < sampleLifespan && !flush)
                return false;

            // The comparator ranks a better instance as greater, so after sorting each list's best
            // instance sits at its end.
            slow.sort();
            fast.sort();
            normal.sort();

            int slowIndex = slow.getInstanceList().size() - 1;
            int fastIndex = fast.getInstanceList().size() - 1;
            int normalIndex = normal.getInstanceList().size() - 1;

            /* Send all instances in a round robin between types way */
            while (slowIndex >= 0 || fastIndex >= 0 || normalIndex >= 0) {
                slowIndex = slow.checkAndSend(slowIndex);

                fastIndex = fast.checkAndSend(fastIndex);

                normalIndex = normal.checkAndSend(normalIndex);
            }

            m_alive = false;

            return true;
        }
    }

    /**
     * Strategy for one ranked list: subclasses supply the list, its limit, the ordering and the
     * reason stamped on what it sends; sorting and sending are shared here.
     */
    abstract class PerformanceCharacteristic {
        public abstract ArrayList<AgentInstanceSample> getInstanceList();

        public abstract short getLimit();

        public abstract boolean isFirstBetter(AgentInstanceSample instance1, AgentInstanceSample instance2);

        public abstract SamplingReasonEnum getReason();

        public void sort() {
            if (getInstanceList().size() > 1)
                Collections.sort(getInstanceList(), getComparator());
        }

        /**
         * Sends the instance at index if it is present and not yet sent, and returns the next
         * index to visit; an index below zero comes back unchanged, so a finished list just passes
         * through the loop.
         */
        public int checkAndSend(int index) {
            int indexToReturn = index;
            if (index >= 0) {
                AgentInstanceSample instanceSample = getInstanceList().get(index);

                if (instanceSample != null) {
                    if (!instanceSample.sent()) {
                        // serialize the root invocation's fields and set them in the sample.
                        if ((instanceSample.getRootInvocation() != null)
                                && (instanceSample.getRootInvocation() instanceof AgentOperationInvocation)) {
                            AgentOperationInvocation invocation = (AgentOperationInvocation) instanceSample
                                    .getRootInvocation();
                            String jsonStr = convertMapToString(invocation.getTempFieldsJson());
                            invocation.setFieldsJson(jsonStr);
                        }
                        // The reason is stamped at send time from this list, overwriting whatever
                        // the instance carried.
                        instanceSample.setSampleReason(getReason());
                        SingletonManager.getSender().add(instanceSample);
                        instanceSample.markSent();
                        if (logger.isLoggable(Level.FINE))
                            logger.log(Level.FINE, "Queuing instance " + instanceSample);
                    }
                }

                indexToReturn--;
            }

            return indexToReturn;
        }

        public final Comparator<AgentInstanceSample> getComparator() {
            return performanceComparator;
        }

        Comparator<AgentInstanceSample> performanceComparator = new Comparator<AgentInstanceSample>() {

            @Override
            public int compare(AgentInstanceSample instance1, AgentInstanceSample instance2) {
                // A better instance compares as greater, so an ascending sort places it last.
                int result = -1;
                if (isFirstBetter(instance1, instance2))
                    result = 1;
                return result;
            }
        };

        /**
         * Walks the invocation tree depth first, turning each node's gathered fields into JSON;
         * the visited set keeps a node that is reached twice from being processed again.
         */
        public void serializeOperationInvocation(AgentOperationInvocation invocation,
                Set<AgentOperationInvocation> visited) {

            if (visited.contains(invocation))
                return;

            visited.add(invocation);

            if (invocation.getTempFieldsJson() != null) {
                String jsonStr = convertMapToString(invocation.getTempFieldsJson());
                invocation.setFieldsJson(jsonStr);
            }

            if (invocation.hasChild()) {
                for (IOperationInvocation child : invocation.getChildren()) {
                    if (child instanceof AgentOperationInvocation)
                        serializeOperationInvocation((AgentOperationInvocation) child, visited);
                }
            }
        }

        /**
         * Builds a two-level JSON object from group name to field map, escaping keys and values.
         * Null keys and null or empty groups are skipped, null field values become empty strings,
         * and a null or empty map gives null. Example: group g with a=1 and b=null yields {"g" :
         * {"a" : "1","b" : ""}}.
         */
        public String convertMapToString(Map<String, Map<String, String>> map) {
            if (map != null && !map.isEmpty()) {
                StringBuilder sb = new StringBuilder("{");
                Iterator<Map.Entry<String, Map<String, String>>> itr = map.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, Map<String, String>> groupPair = itr.next();
                    if (groupPair.getKey() != null && groupPair.getValue() != null && !groupPair.getValue().isEmpty()) {
                        sb.append("\"" + quote(groupPair.getKey()) + "\" : {");
                        Iterator<Map.Entry<String, String>> subItr = groupPair.getValue().entrySet().iterator();
                        while (subItr.hasNext()) {
                            Map.Entry<String, String> subPair = subItr.next();
                            if (subPair.getKey() != null) {
                                String subValue = (subPair.getValue() != null) ? subPair.getValue() : "";
                                sb.append("\"" + quote(subPair.getKey()) + "\" : \"" + quote(subValue) + "\"");
                                if (subItr.hasNext())
                                    sb.append(",");
                            }
                        }
                        // A comma may precede an entry that was then skipped; trimming it here and
                        // after the group loop keeps the object valid.
                        if (sb.charAt(sb.length() - 1) == ',')
                            sb.setLength(sb.length() - 1);
                        sb.append("}");
                        if (itr.hasNext())
                            sb.append(",");
                    }
                }
                if (sb.charAt(sb.length() - 1) == ',')
                    sb.setLength(sb.length() - 1);
                sb.append("}");
                return sb.toString();
            }
            return null;
        }

        private String quote(String text) {
            // Escapes text for use inside a JSON string literal without adding the surrounding
            // quotes.
            return new String(JsonStringEncoder.getInstance().quoteAsString(text));
        }
    }

    /**
     * Keeps the longest response times, reported with MAX_TIME.
     */
    PerformanceCharacteristic slow = new PerformanceCharacteristic() {
        ArrayList<AgentInstanceSample> slowInstances = new ArrayList<>(DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);
        short slowLimit = GlobalDefinitions.getShort("oracle.apmaas.agent.sample.num.slow",
                DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);

        @Override
        public ArrayList<AgentInstanceSample> getInstanceList() {
            return slowInstances;
        }

        @Override
        public short getLimit() {
            return slowLimit;
        }

        @Override
        public SamplingReasonEnum getReason() {
            return SamplingReasonEnum.MAX_TIME;
        }

        @Override
        public boolean isFirstBetter(AgentInstanceSample instance1, AgentInstanceSample instance2) {
            return instance1.getResponseTime() > instance2.getResponseTime();
        }
    };

    /**
     * Keeps the shortest response times, reported with MIN_TIME.
     */
    PerformanceCharacteristic fast = new PerformanceCharacteristic() {
        ArrayList<AgentInstanceSample> fastInstances = new ArrayList<>(DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);
        short fastLimit = GlobalDefinitions.getShort("oracle.apmaas.agent.sample.num.fast",
                DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);

        @Override
        public ArrayList<AgentInstanceSample> getInstanceList() {
            return fastInstances;
        }

        @Override
        public short getLimit() {
            return fastLimit;
        }

        @Override
        public SamplingReasonEnum getReason() {
            return SamplingReasonEnum.MIN_TIME;
        }

        @Override
        public boolean isFirstBetter(AgentInstanceSample instance1, AgentInstanceSample instance2) {
            return instance1.getResponseTime() < instance2.getResponseTime();
        }
    };

    /**
     * Keeps the response times nearest the current mean, reported with NORMAL.
     */
    PerformanceCharacteristic normal = new PerformanceCharacteristic() {
        ArrayList<AgentInstanceSample> normalInstances = new ArrayList<>(DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);
        short normalLimit = GlobalDefinitions.getShort("oracle.apmaas.agent.sample.num.normal",
                DEFAULT_PERF_SAMPLES_PER_CHARACTERISTIC);

        @Override
        public ArrayList<AgentInstanceSample> getInstanceList() {
            return normalInstances;
        }

        @Override
        public short getLimit() {
            return normalLimit;
        }

        @Override
        public SamplingReasonEnum getReason() {
            return SamplingReasonEnum.NORMAL;
        }

        @Override
        public boolean isFirstBetter(AgentInstanceSample instance1, AgentInstanceSample instance2) {
            // The mean covers every non-faulty instance seen in this sample, not only kept ones,
            // and moves as instances arrive. Example: a total of 900 over 3 gives 300, so 280 (off
            // by 20) beats 350 (off by 50).
            double currentAverage = (double) totalResponseTime / (double) numPerfInstances;
            double obj1DiffFromAverage = Math.abs(currentAverage - instance1.getResponseTime());
            double obj2DiffFromAverage = Math.abs(currentAverage - instance2.getResponseTime());

            return obj1DiffFromAverage < obj2DiffFromAverage;
        }
    };

    public int getInvocationCount() {
        return invocationCount;
    }
}
