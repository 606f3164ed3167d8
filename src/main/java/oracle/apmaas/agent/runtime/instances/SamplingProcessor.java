/*
 * Routes each collected instance into a per-request-type sample and retires those samples from a
 * periodic background thread. updateSample hashes the request type id into a hex key and updates
 * the matching RequestSample. The inspection thread walks the same concurrent map, lets each
 * sample report when its lifespan is up or on flush, and removes the ones that reported. That map
 * is the state shared by both sides, and initialize has to run before shutdown.
 */
package oracle.apmaas.agent.runtime.instances;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.instance.SamplingReasonEnum;
import oracle.apmaas.common.utility.security.CryptoProvider;
import oracle.apmaas.common.utility.security.IHashBuilder;

public class SamplingProcessor {

    /**
     * Keyed by the hex hash of the request type id, with one live sample per type at a time.
     */
    private ConcurrentHashMap<String, RequestSample> requestSamples = new ConcurrentHashMap<>();

    private DriftFreePeriodicWorkThread samplingInspectionThread;

    private static final Logger logger = Trace.getLogger(Trace.FunctionalArea.INSTANCE);

    private long inspectionInterval = 10 * 1000; // 10 seconds
    private long sampleLifespan = 300 * 1000; // 5 minutes
    private boolean reportEveryInstance = false;

    public void initialize() {
        // Settings are read and the thread started only on the first call; later calls do nothing
        // until shutdown clears the thread.
        if (samplingInspectionThread == null) {
            inspectionInterval = GlobalDefinitions.getLong("oracle.apmaas.agent.sample.inspection.interval", inspectionInterval);
            sampleLifespan = GlobalDefinitions.getLong("oracle.apmaas.agent.sample.lifespan", sampleLifespan);
            reportEveryInstance = GlobalDefinitions.getBoolean("oracle.apmaas.agent.instance.report.all", reportEveryInstance);

            samplingInspectionThread = new DriftFreePeriodicWorkThread(logger, "SamplingInspectionRunnable", new Command() {
                @Override
                public void doWork(boolean flush) {
                    inspectAndReportSamples(flush);
                }
            }, inspectionInterval);

            samplingInspectionThread.start();
        }
    }

    public void updateSample(AgentInstanceSample instance) {
        // While halted, instances are dropped without being kept or counted.
        if (SingletonManager.getInstanceManager().shouldHaltInstances())
            return;

        /* User option to report every instance collected */
        if (reportEveryInstance) {
            instance.setSampleReason(SamplingReasonEnum.ALL);
            SingletonManager.getSender().add(instance);
            return;
        }

        IHashBuilder hb = CryptoProvider.getBuilder();
        hb.add(RepositoryId.asBytes(instance.getRequestTypeId()));
        String requestTypeId = hb.getHashAsHexString();

        RequestSample requestSample = getOrCreateSample(requestTypeId);

        // if the update fails, the sample may have been queued for reporting.
        while (!(requestSample.update(instance))) {
            requestSample = getOrCreateSample(requestTypeId);
        }
    }

    private RequestSample getOrCreateSample(String requestTypeId) {
        RequestSample existingSample = requestSamples.get(requestTypeId);

        if (existingSample == null) {
            RequestSample newSample = new RequestSample();

            // putIfAbsent settles a race between two callers: the loser discards its new sample
            // and uses the stored one.
            if ((existingSample = requestSamples.putIfAbsent(requestTypeId, newSample)) == null)
                existingSample = newSample;
        }

        return existingSample;
    }

    public void shutdown() {
        // Runs one last inspection before the thread stops, then drops the thread so initialize
        // can start a new one.
        samplingInspectionThread.shutdownAndRunOnceMore();
        samplingInspectionThread.interrupt();
        samplingInspectionThread = null;
    }

    /**
     * Sums over the samples currently in the map; retired samples no longer contribute.
     */
    public int getSamplesInvocationCount() {
        int count = 0;

        if (requestSamples != null) {
            Iterator<Map.Entry<String, RequestSample>> iterator = requestSamples.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RequestSample> entry = iterator.next();
                RequestSample sample = entry.getValue();
                count += sample.getInvocationCount();
            }
        }
        return count;
    }

    public void clearSamples() {
        requestSamples.clear();
    }

    /**
     * One inspection pass on the periodic thread: records internal metrics about the map, asks
     * each sample to report, and removes those that did, while the concurrent map lets updates
     * continue meanwhile.
     */
    private void inspectAndReportSamples(boolean flush) {
        if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity()))
            MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(),
                    new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.SamplingProcessor));

        if (SingletonManager.getMetricCollector().isActive(MetricNames.Internal.Map_SamplingProcessor_RequestSamples.getIdentity()))
            collectMetric(MetricNames.Internal.Map_SamplingProcessor_RequestSamples, requestSamples);

        ObservationMetricCollector.reportSampleQueueSize(requestSamples.size());

        Iterator<Map.Entry<String, RequestSample>> iterator = requestSamples.entrySet().iterator();

        // One timestamp for the whole pass, so every sample is judged against the same moment.
        long now = System.currentTimeMillis();

        while (iterator.hasNext()) {
            Map.Entry<String, RequestSample> entry = iterator.next();
            RequestSample sample = entry.getValue();
            if (sample.inspectAndReport(now, sampleLifespan, flush)) {
                iterator.remove();
            }
        }

        if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity()))
            MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(),
                    new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.SamplingProcessor));
    }

    @SuppressWarnings("rawtypes")
    private void collectMetric(MetricNames.Internal internalType, Map map) {
        MapMetric metric = new MapMetric();

        metric.type = internalType.getShortName();
        metric.mapSize = map.size();
        metric.byteSize = MetricUtils.ObjectHelper.getDeepSize(map);

        SingletonManager.getMetricCollector().updateMetric(internalType.getIdentity(), metric);
    }
}
