/*
 * Turns the agent's internal counters into a periodic status report and, unless switched off,
 * writes it to the local status log. updateMetric passes INFO, WARNING and ERROR events to
 * TraceMetricFormatter as log records. Each getAggregateMetricAndReset call drains the trace
 * formatter and the observation collector, reads the sender totals and memory sizes, and builds a
 * new StatusMetric. It then formats several summary lines for Trace.logStatus. The aggregate
 * instance carries the sender totals between calls, so the byte, time and connect figures are
 * interval deltas.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.apmaas.agent.agtutil.metric.ObjectTracker;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.trace.TraceMetric;
import oracle.apmaas.agent.agtutil.trace.TraceMetricFormatter;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.metrics.ActionDiagnosticCollector;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.runtime.context.MemoryManager;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.agent.runtime.resmon.ResourceState;
import oracle.apmaas.agent.runtime.resmon.ResourceStatus;
import oracle.apmaas.common.agentToEngine.instance.InstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.OperationInvocation;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetric;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetric;
import oracle.apmaas.common.utility.StringUtil;

@MetricObject(type="support")
public class StatusMetricListener implements AggregateMetricListener {
	// accumulated probe overhead per probe group
	static class Overhead
	{
		/**
		 * Sums of value and count over every probe whose name maps to the same group; count is the
		 * divisor for the averages.
		 */
		long value;
		int count;
	}

	/**
	 * Dynamic property defaulting to true; when false, the snapshot is still built and returned
	 * but no local status lines are written.
	 */
	private static DynamicPropertyBoolean s_localLog = new DynamicPropertyBoolean("oracle.apmaas.agent.status.report.local", true);

    /**
     * Switches trace metric collection in TraceMetricFormatter on or off together with this
     * listener.
     */
    @Override
    public void setActive(boolean active) {
        TraceMetricFormatter.setEnableTraceMetricCollection(active);
    }

	@Override
	public Class getMetricType() {
		return StatusMetric.class;
	}

	@Override
	public int getCollectionInterval() {
		return 0;
	}

	@Override
	public AggregateMetric initializeAggregateMetric() {
		return new StatusMetric();
	}

	/**
	 * Reads only the event and the message and leaves aggMetric untouched; messages reach the
	 * report through TraceMetricFormatter, whose state is drained in getAggregateMetricAndReset.
	 * An argument that is not a StatusMetricUpdate throws ClassCastException.
	 */
	@Override
	public void updateMetric(String identity, AggregateMetric aggMetric, Object metric) {
		StatusMetricUpdate m = (StatusMetricUpdate)metric;

		// INFO maps to Level.INFO, WARNING to Level.WARNING and ERROR to Level.SEVERE; OBSERVATION
		// or a null event matches no branch and is dropped.
		if (StatusMetricUpdate.Event.INFO == m.event)
		{
		    LogRecord record = new LogRecord(Level.INFO, m.message);
		    TraceMetricFormatter.updateMetric(record);
		}
		else if (StatusMetricUpdate.Event.WARNING == m.event)
		{
            LogRecord record = new LogRecord(Level.WARNING, m.message);
            TraceMetricFormatter.updateMetric(record);
		}
		else if (StatusMetricUpdate.Event.ERROR == m.event)
		{
            LogRecord record = new LogRecord(Level.SEVERE, m.message);
            TraceMetricFormatter.updateMetric(record);
		}
	}

	/**
	 * Divides by 1024, so 2048 bytes give 2.0.
	 */
	private static double toKb(long bytes) {
		return (double)bytes / 1024.0;
	}

	@Override
	public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric) {
		StatusMetric aggregate = (StatusMetric)aggMetric;
        // All collectors are drained first, so the snapshot and the local log lines below describe
        // the same interval of data.
        TraceMetric traceMetric = TraceMetricFormatter.getMetricAndReset();
        int[] observationMetric = ObservationMetricCollector.getMetricAndReset();
        Map<String, Integer> observationMetricDetails = ObservationMetricCollector.getMetricDetailsAndReset();
        Map<String, ObservationMetricCollector.ActionOverhead> overheadMetric = ObservationMetricCollector.getProbeOverheadAndReset();

        // Previous cumulative totals, saved before the assignments below overwrite them on the
        // aggregate.
        long _lastSentTimeTotal = aggregate.timeSentTotal;
        long _lastByteSentTotal = aggregate.byteSentTotal;
        long _lastDataServiceConnectTotal = aggregate.dataServiceConnectTotal;

        StatusMetric snapshot = new StatusMetric();
        snapshot.agentId = AgentHelper.getAgentIdentity().toString();
        snapshot.timestamp = System.currentTimeMillis();
        snapshot.traceLevel = Trace.getLogger().getLevel().getName();

        // The traffic count is the sum of the per-kind observation counts.
        int startCount = 0;
        for (Integer count: observationMetricDetails.values())
        {
        	startCount += count;
        }
        snapshot.observationStartCount = startCount;
        // The observation array must hold at least 21 entries, indices 0 to 20, or this method
        // throws before it returns.
        snapshot.createdRequestMetricCount = observationMetric[0];
        snapshot.createdLinkMetricCount = observationMetric[1];
        snapshot.createdInstanceCount = observationMetric[2];
        snapshot.observationFailureCount = observationMetric[3];
        snapshot.applicationFailureCount = observationMetric[4];
        snapshot.transportCount = observationMetric[5];
        snapshot.transportMTMCount = observationMetric[13];

        // Each assignment stores the sender's new total on the aggregate and yields the delta: a
        // stored total of 10 and a current total of 13 give 3 connects for this report.
        snapshot.dataServiceConnectCount = (aggregate.dataServiceConnectTotal = SingletonManager.getSender().getDataServiceConnects()) - _lastDataServiceConnectTotal;
        snapshot.byteSent = (aggregate.byteSentTotal = SingletonManager.getSender().getBytesSent()) - _lastByteSentTotal;
        snapshot.timeSent = (aggregate.timeSentTotal = SingletonManager.getSender().getSentTime()) - _lastSentTimeTotal;

        snapshot.linkQueueSize = observationMetric[6];
        snapshot.reqTypeQueueSize = observationMetric[7];
        snapshot.sampleQueueSize = observationMetric[8];
        snapshot.senderQueueSize = observationMetric[9];
        snapshot.callTreeNodes = observationMetric[10];
        snapshot.callDepthTree = observationMetric[11];
        snapshot.concurrentCallTree = observationMetric[12];

        snapshot.browserRequestProcessedCount = observationMetric[14];
        snapshot.browserInjectedCount = observationMetric[15];
        // Slot 16 is the non-HTML exclusion count and slot 17 the config exclusion count, the
        // reverse of the field order in StatusMetric.
        snapshot.browserExcludedNoneHtmlCount = observationMetric[16];
        snapshot.browserExcludedDueConfigCount = observationMetric[17];
        snapshot.browserExcludedDueResetCount = observationMetric[18];
        snapshot.browserFailureCount = observationMetric[19];

        snapshot.sqlIdCalculationCount = observationMetric[20];

        // Memory figures are current byte sizes, not deltas.
        MemoryManager mm = SingletonManager.getMemoryManager();
        snapshot.rMetricMem = mm.getCurrentBytes(RequestTypeMetric.class);
        snapshot.lMetricMem = mm.getCurrentBytes(LinkMetric.class);
        snapshot.opInvMem = mm.getCurrentBytes(OperationInvocation.class);
        snapshot.insDeepdiveSnapshotMem = mm.getCurrentBytes(InstanceSnapshots.class);

        snapshot.infoCount = traceMetric.infoCount.get();
        snapshot.warningCount = traceMetric.warningCount.get();
        snapshot.errorCount = traceMetric.errorCount.get();
        snapshot.traceCount = traceMetric.traceCount.get();
        // Only the map values are copied; the keys are dropped.
        snapshot.infoMessages.addAll(traceMetric.infoMessages.values());
        snapshot.warningMessages.addAll(traceMetric.warningMessages.values());
        snapshot.errorMessages.addAll(traceMetric.errorMessages.values());

        // Everything in this block only writes log lines; a failure here is caught below and the
        // snapshot is still returned.
        if (s_localLog.value)
        {
        	try
        	{
	        	String status = String.format("traffic: %4d, rMetrics: %3d, lMetrics: %3d, instances: %3d, failures: %1d, warnings: %1d, errors: %1d, traces: %1d, transport: %3d, mtm: %3d"
	        			, snapshot.observationStartCount
	        			, snapshot.createdRequestMetricCount
	        			, snapshot.createdLinkMetricCount
	        			, snapshot.createdInstanceCount
	        			, snapshot.observationFailureCount
	        			, snapshot.warningCount
	        			, snapshot.errorCount
	        			, snapshot.traceCount
	        			, snapshot.transportCount
	        			, snapshot.transportMTMCount
	        			);
	                Trace.logStatus(status);

	            // Both averages guard against zero connects. 2048 bytes over 2 connects print 1.00
	            // kb, and 25 ms over 2 connects print 12 ms because long division truncates.
	            status = String.format("sndQueue: %3d, rQueue: %3d, lQueue: %4d, instQueue: %3d, maxNodes: %3d, maxDepth: %2d, concurrency: %2d, dsCount: %2d, dsAvgSize: %4.2f kb, dsAvgTime: %2d ms"
	        			, snapshot.senderQueueSize
	        			, snapshot.reqTypeQueueSize
	        			, snapshot.linkQueueSize
	        			, snapshot.sampleQueueSize
	        			, snapshot.callTreeNodes
	        			, snapshot.callDepthTree
	        			, snapshot.concurrentCallTree
	        			, snapshot.dataServiceConnectCount
	        			, snapshot.dataServiceConnectCount != 0 ? (toKb(snapshot.byteSent) / (double)snapshot.dataServiceConnectCount) : 0.0
	        			, snapshot.dataServiceConnectCount != 0 ? snapshot.timeSent / snapshot.dataServiceConnectCount : 0L
	        			);
                Trace.logStatus(status);

				status = String.format("bProcessed: %4d, injected: %3d, noneHtml: %3d, confExclude: %3d, reset: %3d, exception: %3d, sqlId: %3d"
	                    , snapshot.browserRequestProcessedCount
	                    , snapshot.browserInjectedCount
	                    , snapshot.browserExcludedNoneHtmlCount
	                    , snapshot.browserExcludedDueConfigCount
	                    , snapshot.browserExcludedDueResetCount
	                    , snapshot.browserFailureCount
	                    , snapshot.sqlIdCalculationCount
	                    );
	            Trace.logStatus(status);

				status = String.format("rMetricMem: %1.1fkb, lMetricMem: %1.1fkb, opInvMem: %1.1fkb, insDeepdiveSnapshotMem: %1.1fkb"
	                    , toKb(snapshot.rMetricMem)
	                    , toKb(snapshot.lMetricMem)
	                    , toKb(snapshot.opInvMem)
	                    , toKb(snapshot.insDeepdiveSnapshotMem)
	                    );
	            Trace.logStatus(status);

	            // Lists only kinds with a nonzero count, so counts of 3, 0 and 2 give two entries
	            // joined by a comma; the order follows the map's iteration order.
	            if (snapshot.observationStartCount > 0)
	            {
		            StringBuilder line = new StringBuilder();
		            boolean first = true;
		            for (String genre: observationMetricDetails.keySet())
		            {
		            	int count = observationMetricDetails.get(genre);
		            	if (count > 0)
		            	{
		            		if(!first)
		            		{
		            			line.append(", ");
		            		}

		            		line.append(genre).append(": ").append(count);
		            		first = false;
		            	}
		            }
	            	Trace.logStatus(line.toString());
	            }

	            // Skipped when there is no resource manager or its report is empty; otherwise one
	            // line such as "Stopped: . Running: a, b." is written, with DOWN resources first.
	            if (SingletonManager.getResourceMgr() != null)
	            {
		            List<ResourceStatus> volume = SingletonManager.getResourceMgr().getResourceReport();
		            if (volume.size() > 0)
		            {
		    	        StringBuilder line = new StringBuilder();
		            	constructResourceReport(line, volume, "Stopped", ResourceState.DOWN);
		            	line.append(" ");
		            	constructResourceReport(line, volume,  "Running", ResourceState.UP);

	            		Trace.logStatus(line.toString());
		            }
	            }

	            String prefix = "oracle.apmaas.agent.probe.";

	            if (overheadMetric.size() > 0 && ActionDiagnosticCollector.statusOverhead)
	            {
		            Map<String, Overhead> overhead = new HashMap<String, Overhead>();
		        	for (String probe: overheadMetric.keySet())
		            {
		            	ObservationMetricCollector.ActionOverhead po = overheadMetric.get(probe);
		            	// Groups probe names by their first segment after the prefix: the prefix
		            	// followed by jdbc.Statement counts under jdbc, while a name with no dot
		            	// after the prefix stays whole.
		            	if (probe.startsWith(prefix)) probe = probe.substring(prefix.length());
		            	int p = probe.indexOf('.');
		            	if (p > 0) probe = probe.substring(0, p);
		            	if (!overhead.containsKey(probe)) overhead.put(probe, new Overhead());
		            	Overhead oh = overhead.get(probe);
		            	oh.count += po.count.get();
		            	oh.value += po.value.get();
		            }

		        	StringBuilder line = new StringBuilder();
		            boolean first = true;
		            long totalProbes = 0;
		        	// The app group is kept out of this loop and out of totalProbes. Each other
		        	// group prints value / (count * 1000) with a us label, so 6,000,000 over 3
		        	// calls prints 2000us (3). HashMap iteration means the order of groups can
		        	// vary.
		        	for (String probe: overhead.keySet())
		            {
		            	if (probe.equals("app")) continue;
		            	Overhead oh = overhead.get(probe);
		            	totalProbes += oh.value;
		            	if(!first)
		            	{
		            		line.append(", ");
		            	}
		            	String added = String.format("%s: %dus (%d)", probe.toUpperCase(), oh.value / (oh.count * 1000), oh.count);
		            	line.append(added);
		            	first = false;
		            }

		        	// APP_tot goes last on the line, after all other groups.
		        	Overhead ohApp = overhead.get("app");
		        	if (ohApp != null)
		        	{
		            	if(!first)
		            	{
		            		line.append(", ");
		            	}
		            	String added = String.format("%s_tot: %dus (%d)", "app".toUpperCase(), ohApp.value / (ohApp.count * 1000), ohApp.count);
		            	line.append(added);

		            	// remaining application time after subtracting the time spent in probes
		            	ohApp.value -= totalProbes;
		            	// The adjusted app time and the ratio appear only when probes took less
		            	// than the app total. App 10,000,000 with probes 2,000,000 leaves
		            	// 8,000,000, from which APP_adj is computed, and R prints as 0.25000.
		            	if (ohApp.value > 0)
		            	{
		            		added = String.format(", %s_adj: %dus", "app".toUpperCase(), ohApp.value / (ohApp.count * 1000));
		            		line.append(added);

		            		line.append(String.format(" R: %2.5f", (float)totalProbes/ohApp.value));
		            	}
		        	}

            		Trace.logStatus(line.toString());
		        }

                // Writes the object tracker dump as its own status line when tracking is on and
                // the dump is not empty.
                if (ObjectTracker.isEnabled()) {
                    String dumpStr = ObjectTracker.getObjectTracker().dump();
                    if (StringUtil.isNotEmpty(dumpStr))
                        Trace.logStatus(dumpStr);
                }
        	}
        	catch (Exception ee)
        	{
        		// Logged at FINE so that a formatting or lookup failure in the local report does
        		// not lose the snapshot.
        		Trace.getLogger().log(Level.FINE, "Failed logging local status information", ee);
        	}
        }

		return snapshot;
	}

	/**
	 * Appends the group label, then ": " and the comma-separated names of resources in the
	 * expected state, ending with "."; when no resource matches it appends ": ." instead.
	 */
	void constructResourceReport(StringBuilder line, List<ResourceStatus> volume,
			String group, ResourceState expected)
	{
        line.append(group);
		boolean first = true;
		for (ResourceStatus tmp: volume)
		{
			if (tmp.getState() != expected) continue;

			if (first)
			{
				line.append(": ");
				first = false;
			}
			else
			{
				line.append(", ");
			}

			line.append(tmp.getName());
		}
		if (first)
		{
			line.append(": .");
		}
		else
		{
			line.append(".");
		}
	}

	/**
	 * Returns null for any input.
	 */
	@Override
	public Object getMetricSet(String identity, Object... metrics) {
		return null;
	}

}
