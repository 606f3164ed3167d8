/*
 * Turns the agent's overhead tracing settings into collector flags and, on each scheduled
 * collection, writes a JSON overhead report of per-action timings. setActive reads two global
 * properties, copies them into static fields of ActionDiagnosticCollector and sets the shared
 * switches of InternalInstrumentationMetricCollector. It then registers this listener so that a
 * later change to either property calls updatedProperty, which runs setActive again. getMetric
 * works only while detailed overhead tracing is on: it takes the collector's aggregate, builds an
 * ActionDiagnosticReport whose record shape depends on three dynamic flags, prunes older report
 * files and writes the new one.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.agent.instrumentation.metrics.ActionDiagnosticCollector;
import oracle.apmaas.agent.instrumentation.metrics.ActionDiagnosticMetric;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;

@MetricObject(type = "support")
public class ActionDiagnosticListener implements ScheduledMetricListener, InternalMetricListener, IPropertyUpdate
{
    private static final Logger LOGGER = Logger.getLogger(ActionDiagnosticListener.class.getCanonicalName());

    /**
     * Read once at class load into a static final int, so later property changes are not seen,
     * unlike the DynamicPropertyBoolean fields below.
     */
    public static final int collectionInterval = GlobalDefinitions.getInt("oracle.apmaas.agent.support.action_diagnostic.collectionInterval", 600000);

    /**
     * Upper bound on report files kept for this report type: getMetric prunes to max(logCount - 1,
     * 0) files before writing one more, so the default 10 leaves at most 10 after each write, and
     * 0 still prunes to 0 rather than -1.
     */
    public static final int logCount = GlobalDefinitions.getInt("oracle.apmaas.agent.support.action_diagnostic.maxLogCount", 10);

    public static DynamicPropertyBoolean groupByOperationName = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.groupByOperationName", false);

    public static DynamicPropertyBoolean groupByDeploymentName = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.groupByDeploymentName", false);

    /**
     * These three flags pick the record type for each action in getMetric; their value is read for
     * every entry, so a change takes effect on the next collection.
     */
    public static DynamicPropertyBoolean enableAppSelfCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableAppSelf", true);

    public static DynamicPropertyBoolean enableMemoryAllocationCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableMemoryAllocation", false);

    public static DynamicPropertyBoolean enableCpuTimeCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableCpuTime", false);

    /**
     * The parameter is overwritten before use, so activity depends only on the two trace
     * properties. With defaults (detailed false, status true) active becomes true, yet getMetric
     * still returns null because it checks only detailedOverhead.
     */
    public void setActive(boolean active)
    {
        boolean detailedOverhead = GlobalDefinitions.getBoolean("oracle.apmaas.agent.trace.overhead", false);
        boolean statusOverhead = GlobalDefinitions.getBoolean("oracle.apmaas.agent.trace.status.overhead", true);

        // Active if overhead enabled or status enabled
        active = (detailedOverhead || statusOverhead);

        // getMetric gates on detailedOverhead, so clearing the detailed property stops report
        // writing from the next collection on.
        ActionDiagnosticCollector.detailedOverhead = detailedOverhead;
        ActionDiagnosticCollector.statusOverhead = statusOverhead;

        // If already set
        if (InternalInstrumentationMetricCollector.actionDiagnosticMode)
        {
            // Update
            InternalInstrumentationMetricCollector.actionDiagnosticMode = active;
            // When diagnostic mode already holds the shared switch, both flags follow active, so
            // turning both properties off also turns instrumentation metrics off.
            InternalInstrumentationMetricCollector.enableInstrumentationMetric = active;
        }
        else
        {
            // If not set, and internal metrics not yet enabled
            if (!InternalInstrumentationMetricCollector.enableInstrumentationMetric)
            {
                // Set it
                InternalInstrumentationMetricCollector.actionDiagnosticMode = active;
                // Diagnostic mode claims the shared switch only when nothing else has enabled
                // instrumentation metrics; if it is already on, neither flag changes and
                // actionDiagnosticMode stays false, so a later update cannot turn that switch off.
                InternalInstrumentationMetricCollector.enableInstrumentationMetric = active;
            }
        }

        // Registration repeats on every call, including calls triggered by updatedProperty; both
        // property names lead back to updatedProperty on this instance.
        GlobalDefinitions.registerForValueUpdate("oracle.apmaas.agent.trace.status.overhead", this);
        GlobalDefinitions.registerForValueUpdate("oracle.apmaas.agent.trace.overhead", this);
    }

    public void setActive()
    {
        // The false argument has no effect because setActive(boolean) recomputes active from the
        // properties.
        setActive(false);
    }

    /**
     * Any registered property change recomputes every flag from both properties, so propertyName
     * is not needed.
     */
    public void updatedProperty(String propertyName)
    {
        setActive();
    }

    public Class getMetricType()
    {
        return ActionDiagnosticMetric.class;
    }

    public int getCollectionInterval()
    {
        return collectionInterval;
    }

    @Override
    public Object getMetric(String identity)
    {
        long observationTimeOverhead = 0;
        long observationCpuOverhead = 0;
        long observationMemoryDeltaOverhead = 0;

        // Only detailed tracing produces reports; in status-only mode the collector's aggregate is
        // not fetched here.
        if (!ActionDiagnosticCollector.detailedOverhead)
        {
            return null;
        }

        // Per-action counters from the collector; each Usage field is a holder read with get().
        ActionDiagnosticMetric metric = ActionDiagnosticCollector.getActionAggregateMetricAndReset();

        ActionDiagnosticReport report = new ActionDiagnosticReport();
        for (Map.Entry<String, ActionDiagnosticMetric.Usage> entry : metric.map.entrySet())
        {
            ActionDiagnosticMetric.Usage mUsage = entry.getValue();
            // Branch choice: all three flags false gives UsageTime; only enableAppSelfCollection
            // true gives UsageTimeSelf; any combination with CPU or memory collection on, such as
            // CPU alone, falls through to UsageTimeCpuMemorySelf, which also carries the self
            // fields.
            if (!enableAppSelfCollection.value && !enableCpuTimeCollection.value && !enableMemoryAllocationCollection.value)
            {
                ActionDiagnosticReport.UsageTime u = new ActionDiagnosticReport.UsageTime();
                u.actionName = mUsage.actionName;
                u.instrumentationCount = mUsage.instrumentationCount.get();
                u.preProcessTotalTimeNano = mUsage.preProcessTotalTimeNano.get();
                u.postProcessTotalTimeNano = mUsage.postProcessTotalTimeNano.get();
                u.appProcessTotalTimeNano = mUsage.appProcessTotalTimeNano.get();
                // Averages are integer divisions of totals by the count, truncating: 3001 ns over
                // 4 calls gives 750. A count of zero would throw ArithmeticException, so each
                // entry must have at least one instrumentation.
                u.preProcessAvgTimeNano = u.preProcessTotalTimeNano / u.instrumentationCount;
                u.postProcessAvgTimeNano = u.postProcessTotalTimeNano / u.instrumentationCount;
                u.appProcessAvgTimeNano = u.appProcessTotalTimeNano / u.instrumentationCount;
                report.map.put(entry.getKey(), u);
                // Overhead counts only agent pre and post processing, never application time:
                // actions with (pre 100, post 50) and (pre 200, post 30) add up to 380 ns.
                observationTimeOverhead += u.preProcessTotalTimeNano + u.postProcessTotalTimeNano;
            }
            else if (enableAppSelfCollection.value && !enableCpuTimeCollection.value && !enableMemoryAllocationCollection.value)
            {
                ActionDiagnosticReport.UsageTimeSelf u = new ActionDiagnosticReport.UsageTimeSelf();
                u.actionName = mUsage.actionName;
                u.instrumentationCount = mUsage.instrumentationCount.get();
                u.preProcessTotalTimeNano = mUsage.preProcessTotalTimeNano.get();
                u.postProcessTotalTimeNano = mUsage.postProcessTotalTimeNano.get();
                u.appProcessTotalTimeNano = mUsage.appProcessTotalTimeNano.get();
                u.appSelfTotalTimeNano = mUsage.appSelfTotalTimeNano.get();
                u.preProcessAvgTimeNano = u.preProcessTotalTimeNano / u.instrumentationCount;
                u.postProcessAvgTimeNano = u.postProcessTotalTimeNano / u.instrumentationCount;
                u.appProcessAvgTimeNano = u.appProcessTotalTimeNano / u.instrumentationCount;
                u.appSelfAvgTimeNano = u.appSelfTotalTimeNano / u.instrumentationCount;
                report.map.put(entry.getKey(), u);
                observationTimeOverhead += u.preProcessTotalTimeNano + u.postProcessTotalTimeNano;
            }
            else
            {
                ActionDiagnosticReport.UsageTimeCpuMemorySelf u = new ActionDiagnosticReport.UsageTimeCpuMemorySelf();
                u.actionName = mUsage.actionName;
                u.instrumentationCount = mUsage.instrumentationCount.get();
                u.preProcessTotalTimeNano = mUsage.preProcessTotalTimeNano.get();
                // This branch copies time, CPU and memory totals for all four phases but averages
                // only the time totals.
                u.preProcessTotalCpuNano = mUsage.preProcessTotalCpuNano.get();
                u.preProcessTotalMemoryDelta = mUsage.preProcessTotalMemoryDelta.get();
                u.postProcessTotalTimeNano = mUsage.postProcessTotalTimeNano.get();
                u.postProcessTotalCpuNano = mUsage.postProcessTotalCpuNano.get();
                u.postProcessTotalMemoryDelta = mUsage.postProcessTotalMemoryDelta.get();
                u.appProcessTotalTimeNano = mUsage.appProcessTotalTimeNano.get();
                u.appProcessTotalCpuNano = mUsage.appProcessTotalCpuNano.get();
                u.appProcessTotalMemoryDelta = mUsage.appProcessTotalMemoryDelta.get();
                u.appSelfTotalTimeNano = mUsage.appSelfTotalTimeNano.get();
                u.appSelfTotalCpuNano = mUsage.appSelfTotalCpuNano.get();
                u.appSelfTotalMemoryDelta = mUsage.appSelfTotalMemoryDelta.get();
                u.preProcessAvgTimeNano = u.preProcessTotalTimeNano / u.instrumentationCount;
                u.postProcessAvgTimeNano = u.postProcessTotalTimeNano / u.instrumentationCount;
                u.appProcessAvgTimeNano = u.appProcessTotalTimeNano / u.instrumentationCount;
                u.appSelfAvgTimeNano = u.appSelfTotalTimeNano / u.instrumentationCount;
                report.map.put(entry.getKey(), u);
                observationTimeOverhead += u.preProcessTotalTimeNano + u.postProcessTotalTimeNano;
                observationCpuOverhead += u.preProcessTotalCpuNano + u.postProcessTotalCpuNano;
                observationMemoryDeltaOverhead += u.preProcessTotalMemoryDelta + u.postProcessTotalMemoryDelta;
            }
        }

        report.identity = MetricNames.Support.ActionDiagnostic.getIdentity();
        // timestamp and its readable local form come from one clock read, so they agree.
        report.timestamp = System.currentTimeMillis();
        report.localTime = (new Date(report.timestamp)).toString();
        // Overhead of the diagnostic collection itself as counted by the collector, stored beside
        // the summed observation overhead.
        report.actionDiagnosticOverhead = metric.actionDiagnosticOverhead.get();
        report.observationTimeOverhead = observationTimeOverhead;

        // Remove oldest report files, keeping at most logCount - 1
        MetricUtils.ReportHelper.deleteOldJsonReport("Support.ActionDiagnostic", Math.max(logCount - 1, 0));

        // Write to new json file
        MetricUtils.ReportHelper.writeJsonReport("Support.ActionDiagnostic", System.currentTimeMillis(), report);

        // The caller receives the raw collector aggregate, not the report; the report exists only
        // in the written file, whose name stamp comes from a separate clock read and can differ
        // slightly from report.timestamp.
        return metric;
    }

    /**
     * No combined metric set is built for this type; callers always get null.
     */
    public Object getMetricSet(String identity, java.lang.Object... metrics)
    {
        return null;
    }
}
