/*
 * Aggregates incoming request-type and link metrics into two concurrent maps keyed by a hash of
 * their identifying ids, and reports them from a periodic background thread. Producers call
 * updateRequestTypeMetric or updateLinkMetric, which find or create a map entry and aggregate into
 * it, retrying when the entry was removed concurrently. Each reporting cycle extracts the entries
 * ready to send, wraps their sendable copies in a metric set stamped with one shared epoch, hands
 * the set to the sender and then notifies epoch listeners. Two inner processing objects supply the
 * per-kind map, metric factory, size estimate and memory thresholds so that the update and report
 * paths are shared by both kinds. initialize must run before reporting starts, and metric creation
 * can be refused when the memory thresholds are exceeded.
 */
package oracle.apmaas.agent.runtime.metric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.agtutil.thread.Command;
import oracle.apmaas.agent.agtutil.thread.DriftFreePeriodicWorkThread;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.metric.collector.internal.MapMetric;
import oracle.apmaas.agent.runtime.trace.TracePropagationStates;
import oracle.apmaas.agent.runtime.trace.TraceState;
import oracle.apmaas.common.agentToEngine.base.IRepositoryId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.metrics.IMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetric;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.MetricBase;
import oracle.apmaas.common.agentToEngine.metrics.MetricInfo;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetric;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetricSet;
import oracle.apmaas.common.utility.security.CryptoProvider;
import oracle.apmaas.common.utility.security.IHashBuilder;

public class MetricProcessor implements IMetricProcessor {

    /**
     * Read once at class load; any non-null property value turns on state recording in both the
     * update and report paths.
     */
    private static final boolean s_logStates =  GlobalDefinitions.getProperty("oracle.apmaas.agent.metric.dumpStates") != null;

    /**
     * Written concurrently by producer threads and drained by the reporting thread; entries are
     * removed once extracted for sending.
     */
    private ConcurrentHashMap<String, MetricBase> requestTypeMetrics = new ConcurrentHashMap<String, MetricBase>();
    private ConcurrentHashMap<String, MetricBase> linkMetrics = new ConcurrentHashMap<String, MetricBase>();

    /**
     * Non-null while running; initialize uses it as its started flag, and shutdown clears it so a
     * later initialize re-reads the configuration and starts a fresh thread.
     */
    private DriftFreePeriodicWorkThread metricsReportingThread;

    // This is the reporting interval that determines the truncated boundary of a reported aggregated metric
    private long reportingInterval;
    /**
     * One minute in milliseconds.
     */
    private static final long DEFAULT_REPORTING_INTERVAL = 60 * 1000;

    // Memory thresholds for creating new metrics. The MB threshold takes precedence over the percentage
    // threshold; a negative value disables the respective check.
    private double requestMemPctThreshold;
    /**
     * Negative, so the percentage check is off unless configured.
     */
    private static final int DEFAULT_REQUEST_MEM_PCT_THRESHOLD = -1;

    private double requestMemMbThreshold;

    // linkMetrics
    private double linkMemPctThreshold;
    private static final int DEFAULT_LINK_MEM_PCT_THRESHOLD = -1;

    private double linkMemMbThreshold;

    private static final Logger logger = Trace.getLogger(Trace.FunctionalArea.METRIC);

    private RequestTypeProcessing requestTypeProcessing = new RequestTypeProcessing();
    private LinkProcessing linkProcessing = new LinkProcessing();

    private List<IEpochListener> epochListeners = new CopyOnWriteArrayList<IEpochListener>();

    @Override
    public void initialize()
    {
        // A second call while running is ignored, so thresholds and interval are fixed for the
        // thread's lifetime.
        if (metricsReportingThread == null) {

            // Obtain all relevant configuration properties before the thread is started
            requestMemPctThreshold = GlobalDefinitions.getDouble("oracle.apmaas.agent.request.mem.pct.threshold", DEFAULT_REQUEST_MEM_PCT_THRESHOLD);
            requestMemMbThreshold = GlobalDefinitions.getDouble("oracle.apmaas.agent.request.mem.mb.threshold", -1);

            linkMemPctThreshold = GlobalDefinitions.getDouble("oracle.apmaas.agent.link.mem.pct.threshold", DEFAULT_LINK_MEM_PCT_THRESHOLD);
            linkMemMbThreshold = GlobalDefinitions.getDouble("oracle.apmaas.agent.link.mem.mb.threshold", -1);
            reportingInterval = GlobalDefinitions.getLong("oracle.apmaas.agent.metric.reporting.interval", DEFAULT_REPORTING_INTERVAL);

            // The flush flag is ignored; every run performs a full report.
            metricsReportingThread = new DriftFreePeriodicWorkThread(logger, "MetricsReportingRunnable", new Command(){
                public void doWork(boolean flush) {
                    reportMetrics();
                }}, reportingInterval);
            metricsReportingThread.start();
        }
    }

    @Override
    public void shutdown()
    {
        // Requires a prior initialize, since the field is dereferenced without a null check.
        metricsReportingThread.shutdownAndRunOnceMore();
        metricsReportingThread.interrupt();
        metricsReportingThread = null;
    }

    /**
     * Ids arrive as Object and must implement IRepositoryId; a null id passes through as a null
     * RepositoryId.
     */
    private static RepositoryId getRepId(Object id) {
        return id == null ? null : ((IRepositoryId)id).getRepositoryId();
    }

    @Override
    public void updateRequestTypeMetric(MetricInfo requestTypeMetric) {
        // Create hash from requestTypeMetric
        IHashBuilder hb = CryptoProvider.getBuilder();
        // The four ids are hashed in this fixed order, so equal tuples map to the same key and
        // aggregate together; changing the order or fields splits existing aggregation keys.
        hb.add(RepositoryId.asBytes(getRepId(requestTypeMetric.globalStartOperationId)));
        hb.add(RepositoryId.asBytes(getRepId(requestTypeMetric.requestTypeStartOperationId)));
        hb.add(RepositoryId.asBytes(getRepId(requestTypeMetric.callerOperationId)));
        hb.add(RepositoryId.asBytes(getRepId(requestTypeMetric.callerRequestTypeId)));
        updateMetric(hb.getHashAsHexString(), requestTypeMetric, requestTypeProcessing);
    }

    @Override
    public void updateLinkMetric(MetricInfo linkMetric) {
        // Create hash from linkMetric
        IHashBuilder hb = CryptoProvider.getBuilder();
        hb.add(RepositoryId.asBytes(getRepId(linkMetric.globalStartOperationId)));
        hb.add(RepositoryId.asBytes(getRepId(linkMetric.requestTypeStartOperationId)));
        hb.add(RepositoryId.asBytes(getRepId(linkMetric.callerOperationId)));
        // Differs from the request-type key only in its fourth component, the callee operation
        // instead of the caller request type.
        hb.add(RepositoryId.asBytes(getRepId(linkMetric.calleeOperationId)));
        updateMetric(hb.getHashAsHexString(), linkMetric, linkProcessing);
    }

    private void updateMetric(String id, MetricInfo metricInfo, BaseProcessing metricProcessing) {
        if (s_logStates)
            TracePropagationStates.recordState(metricInfo, id, metricProcessing == linkProcessing);

        /*
         * couldn't aggregate  - may be for two reasons
         * 1. it has been removed and already processed
         * 2. after removal, aggregation was attempted on this map entry instead of the replacement
         */
        // Note: when this loop ends, metric can be null if the metric cannot be created

        MetricBase metric = getOrCreateMetric(id, metricInfo, metricProcessing);
        // Loops until aggregation succeeds on a live entry, or until creation is refused for
        // memory reasons, in which case the sample is dropped.
        while (metric != null && !metric.aggregate(metricInfo)) {
            metric = getOrCreateMetric(id, metricInfo, metricProcessing);
        }
    }

    private void updateMemoryManager(BaseProcessing metricProcessing) {
        // Estimate is entry count times a fixed per-entry size; for example 1000 request-type
        // entries at 464 bytes report 464000 bytes.
        SingletonManager.getMemoryManager().setBytes(metricProcessing.getType(),
                getClass(), metricProcessing.getMap().size() * metricProcessing.getSingleObjectSize());
    }

    // Returns true only when the memory contribution is below the threshold
    private boolean shouldCreateMetric(BaseProcessing metricProcessing) {
        boolean shouldCreateMetric = true;
        // Example: with an MB threshold of 50 and 50 MB currently in use, creation is refused and
        // the percentage threshold is never consulted; with both thresholds negative, creation is
        // always allowed.
        if (metricProcessing.getMemMbThreshold() >= 0) {
            double currentMB = SingletonManager.getMemoryManager().getCurrentMB(metricProcessing.getType());
            shouldCreateMetric = (currentMB < metricProcessing.getMemMbThreshold());
        } else if (metricProcessing.getMemPctThreshold() >= 0) {
            double heapContributionPct = SingletonManager.getMemoryManager().getHeapContribution(metricProcessing.getType());
            shouldCreateMetric = (heapContributionPct < metricProcessing.getMemPctThreshold());
        }
        return shouldCreateMetric;
    }

    // Function looks for "id". If found, it is returned to facilitate aggregation.
    // If not found, it is created if there is sufficient memory
    private MetricBase getOrCreateMetric(String id, MetricInfo metricInfo, BaseProcessing metricProcessing) {
        MetricBase existingMetric = metricProcessing.getMap().get(id);
        // An existing entry is returned even when memory is over the threshold; the limit only
        // blocks new keys.
        if ((existingMetric == null) &&
                shouldCreateMetric(metricProcessing)) {
            MetricBase newMetric = metricProcessing.createMetric();
            newMetric.setMetricIds(metricInfo);
            // putIfAbsent resolves a race between producers creating the same key: the loser
            // discards its new metric and aggregates into the winner's.
            existingMetric = metricProcessing.getMap().putIfAbsent(id, newMetric);
            if (existingMetric == null)
                existingMetric = newMetric;
            // Runs after any creation attempt, including a lost race, so the recorded estimate
            // follows the current map size.
            updateMemoryManager(metricProcessing);
        }
        return existingMetric;
    }

    // Identify metrics to be sent. Each metric that can be suspended is removed from its map
    // and its sendable copy is added to the metric set that is sent.
    private void reportMetrics() {

        // Marked at both start and end of the cycle so the out-of-band thread metric brackets the
        // reporting work.
        if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
            MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(),
                    new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.MetricProcessor));
        }

        if (s_logStates)
            TracePropagationStates.recordState(TraceState.MetricReport, this);

        // Sizes are taken before extraction, so they include entries about to be sent.
        ObservationMetricCollector.reportMetricsQueueSize(requestTypeMetrics.size(), linkMetrics.size());

        // get common stuff
        long epoch = getEpoch();

        // process requestTypeMetrics
        RequestTypeMetricSet requestTypeMetricSet = new RequestTypeMetricSet();
        requestTypeMetricSet.setMetricSet(new ArrayList<>());
        // The set's own list is passed in, so adding to it fills the set that gets sent.
        populateAndSend(requestTypeMetricSet, requestTypeMetricSet.getMetricSet(), requestTypeProcessing, epoch);
        // Collected after extraction, so the map statistics describe only entries left for later
        // cycles.
        if (SingletonManager.getMetricCollector().isActive(MetricNames.Internal.Map_MetricProcessor_RequestType.getIdentity()))
            collectMetric(MetricNames.Internal.Map_MetricProcessor_RequestType, requestTypeProcessing.getMap());

        // process linkMetrics
        LinkMetricSet linkMetricSet = new LinkMetricSet();
        linkMetricSet.setMetricSet(new ArrayList<>());
        populateAndSend(linkMetricSet, linkMetricSet.getMetricSet(), linkProcessing, epoch);
        if (SingletonManager.getMetricCollector().isActive(MetricNames.Internal.Map_MetricProcessor_Link.getIdentity()))
            collectMetric(MetricNames.Internal.Map_MetricProcessor_Link, linkProcessing.getMap());

        // notify listeners
        if (epochListeners != null) {
            // Runs after both sets are handed to the sender, so listeners start their new interval
            // once this interval's metrics are queued.
            for (IEpochListener epochListener : epochListeners) {
                epochListener.startNewInterval();
            }
        }

        if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
            MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(),
                    new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.MetricProcessor));
        }
    }

    private void populateAndSend(IMetricSet metricSet, List<MetricBase> metricSetList, BaseProcessing metricProcessing, long epoch) {

        // Set the metric epoch on a metric set, add appropriate metrics to the metric set, and send the metric set
        metricSet.setMetricEpoch(epoch);

        // Removes the extracted entries from the map; producers that then find their entry gone
        // recreate it via getOrCreateMetric.
        List<MetricBase> _workingList = metricProcessing.identifyAndExtractMetricToSend();

        // Refreshed after removal so the memory check used for new metrics sees the smaller map.
        updateMemoryManager(metricProcessing);

        // Only for metrics to be sent are we "sending"
        for (MetricBase mb : _workingList) {
            MetricBase metricToSend = mb.createMetricToSend();
            // A null sendable copy is skipped, so the set may end up smaller than the extracted
            // list.
            if (metricToSend != null)
                metricSetList.add(metricToSend);
        }

        // An empty set is not sent at all, so idle intervals produce nothing for the sender.
        if (metricSetList.size() > 0) {
            if (s_logStates)
                TracePropagationStates.recordState(TraceState.MetricSend, this, metricSet);

            SingletonManager.getSender().add(metricSet);
        }
    }

    private long getEpoch() {
        long now = System.currentTimeMillis();
        // Requires a nonzero interval, since long modulo by zero throws ArithmeticException.
        long excess = now % reportingInterval;
        // Example: with a 60000 ms interval and now = 125000, excess is 5000 and the epoch is
        // 119999, the last millisecond of the interval that ended at 120000.
        return (now - excess - 1);  // Last millisecond of the preceding interval
    }

    /**
     * Per-kind strategy letting updateMetric, getOrCreateMetric and populateAndSend treat both
     * maps the same way; being non-static, implementations read the outer fields directly.
     */
    abstract class BaseProcessing
    {
        public abstract MetricBase createMetric();
        public abstract ConcurrentHashMap<String, MetricBase> getMap();
        public abstract List<MetricBase> identifyAndExtractMetricToSend();

        // For memory manager
        public abstract int getSingleObjectSize();
        /**
         * Key under which the memory manager tracks this kind's bytes and reports its usage.
         */
        public abstract Class getType();
        public abstract double getMemPctThreshold();
        public abstract double getMemMbThreshold();
    }

    private class RequestTypeProcessing extends BaseProcessing
    {
        /**
         * One holder is shared by every RequestTypeMetric this processor creates, and is archived
         * and cleared around each extraction pass.
         */
        RequestTypeMetric.TDigestHolder tDigestHolder = new RequestTypeMetric.TDigestHolder();

        private RequestTypeProcessing() {
        }

        @Override
        public MetricBase createMetric() {
            return new RequestTypeMetric(tDigestHolder);
        }

        @Override
        public ConcurrentHashMap<String, MetricBase> getMap() {
            return requestTypeMetrics;
        }

        public Class getType() {
            return RequestTypeMetric.class;
        }

        public int getSingleObjectSize() {
            // Fixed per-entry size estimate for request-type metrics, used only by
            // updateMemoryManager.
            return 464;
        }

        public double getMemPctThreshold() {
            return requestMemPctThreshold;
        }

        public double getMemMbThreshold() {
            return requestMemMbThreshold;
        }

        public List<MetricBase> identifyAndExtractMetricToSend()
        {
            // The finally clause clears the archive even if suspending a metric throws, so the
            // next pass does not start with stale archived state.
            try {
                tDigestHolder.archive();
                List<MetricBase> result = new ArrayList<>();
                ConcurrentHashMap<String, MetricBase> toProcess = requestTypeMetrics;  // invariant
                Iterator<Map.Entry<String, MetricBase>> iterator = toProcess.entrySet().iterator();
                while (iterator.hasNext()) {
                    MetricBase metric = iterator.next().getValue();
                    // Only metrics whose suspension succeeds leave the map; the rest stay and are
                    // retried in the next cycle.
                    if (metric.suspendMetricToSend()) {
                        // The map's iterator is weakly consistent, so concurrent inserts during
                        // this pass may or may not be visited; unvisited ones are picked up next
                        // cycle.
                        iterator.remove();
                        result.add(metric);
                    }
                }
                return result;
            } finally {
                tDigestHolder.clearArchive();
            }
        }
    }

    private class LinkProcessing extends BaseProcessing
    {
        private LinkProcessing() {
        }

        @Override
        public MetricBase createMetric() {
            return new LinkMetric();
        }

        @Override
        public ConcurrentHashMap<String, MetricBase> getMap() {
            return linkMetrics;
        }

        public Class getType() {
            return LinkMetric.class;
        }

        public int getSingleObjectSize() {
            // Fixed per-entry size estimate for link metrics, used only by updateMemoryManager.
            return 437;
        }

        public double getMemPctThreshold() {
            return linkMemPctThreshold;
        }

        public double getMemMbThreshold() {
            return linkMemMbThreshold;
        }

        /**
         * Same extraction as for request types, without the shared holder steps.
         */
        public List<MetricBase> identifyAndExtractMetricToSend()
        {
            List<MetricBase> result = new ArrayList<>();
            ConcurrentHashMap<String, MetricBase> toProcess = linkMetrics;  // invariant
            Iterator<Map.Entry<String, MetricBase>> iterator = toProcess.entrySet().iterator();
            while (iterator.hasNext()){
                MetricBase metric = iterator.next().getValue();
                if (metric.suspendMetricToSend()) {
                    iterator.remove();
                    result.add(metric);
                }
            }
            return result;
        }
    }

    public void registerEpochListener(IEpochListener epochListener) {
        // Backed by a copy-on-write list, so registering while reportMetrics iterates does not
        // disturb the running notification; the new listener is first called in the next cycle.
        epochListeners.add(epochListener);
    }

    private void collectMetric(final MetricNames.Internal internalType, final Map map) {
        // Records size statistics of the given map (e.g. requestTypeMetrics or linkMetrics)
        MapMetric metric = new MapMetric();
        metric.type = internalType.getShortName();
        metric.mapSize = map.size();
        // Walks the whole map graph, which is why reportMetrics calls this only when the matching
        // internal metric is active.
        metric.byteSize = MetricUtils.ObjectHelper.getDeepSize(map);
        SingletonManager.getMetricCollector().updateMetric(internalType.getIdentity(), metric);
    }
}
