package oracle.apmaas.agent.runtime.metric.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetric;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.metric.collector.appserver.JVMMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.internal.InstrumentationMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.GcMetric;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.GcMetricListener;
import oracle.apmaas.agent.runtime.metric.collector.supportability.StatusMetric;
import oracle.apmaas.agent.runtime.metric.collector.supportability.StatusMetricListener;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.common.agentToEngine.metrics.JVMMetric;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * The rules the metric listeners rest on, read in a started simulated server whose collector leaves the status
 * metric to the test (disabled in its MetricCollector configuration): the JVM metric's deltas between two readings,
 * and the status metric's per-period counts and sender deltas.
 */
public class MetricCollectionRulesTest
{
    /**
     * The com.sun.management view gives the process CPU time in nanoseconds; the cast fails on a
     * JVM whose bean is not of that type.
     */
    private static final com.sun.management.OperatingSystemMXBean OS =
        (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();
    /**
     * One agent for all tests of the class, started once in the temporary folder.
     */
    private static SimulatorTestSupport s_sim;
    private static AgentInstance s_agent;

    @BeforeClass
    public static void startAgent() throws Exception
    {
        s_sim = new SimulatorTestSupport(s_tmp.getRoot());
        File config = new File(s_sim.installDir, "config/MetricCollector.json");
        config.getParentFile().mkdirs();
        // With the status metric disabled, the collector does not take and reset its periods
        // itself, so the counts read below come from the test alone.
        Files.write(config.toPath(), "{\"type\":\"MetricCollector\",\"disabledMetrics\":[\"Support.AgentStatus\"]}".getBytes(StandardCharsets.UTF_8));
        s_agent = s_sim.startAgent("ruleshost");
    }

    @AfterClass
    public static void stopAgent() throws Exception
    {
        s_sim.close();
    }

    @Before
    public void bind()
    {
        // Each test binds the shared agent's simulated JVM again, since unbind() removes it after
        // every test.
        GlobalDefinitions.setSimulatorJVMContext(s_agent);
    }

    @After
    public void unbind()
    {
        GlobalDefinitions.removeSimulatorJVMContext();
    }

    /**
     * The first reading has no deltas (-1); each later one has the GC count and time and the process CPU time
     * since the reading before, split over the two collectors, and the GC share of that CPU time.
     */
    @Test
    public void jvmMetricDeltasBetweenReadings() throws Exception
    {
        JVMMetricListener listener = new JVMMetricListener();
        // GC and CPU totals taken just before and after the reading bound the values the listener
        // saw.
        long[] before = gcAndCpu();
        JVMMetric first = listener.getMetric(MetricNames.AppServer.JVM.getIdentity());
        long[] after = gcAndCpu();
        assertEquals(-1, first.getGarbageCollectionCount());
        assertEquals(-1, first.getGarbageCollectionTime());
        assertEquals(-1, first.getGarbageCollectionGen1Count());
        assertEquals(-1, first.getGarbageCollectionGen2Count());
        assertEquals(-1, first.getCpuTime());

        // A collection and at least 50 ms (50,000,000 ns) of process CPU, so the next reading has
        // deltas of at least 1 collection and 50 ms; checked for reading 0.
        System.gc();
        for (long end = OS.getProcessCpuTime() + 50000000L; OS.getProcessCpuTime() < end;) {
            Math.sqrt(System.nanoTime());
        }
        for (int reading = 0; reading < 2; reading++) {
            long[] before2 = gcAndCpu();
            JVMMetric m = listener.getMetric(MetricNames.AppServer.JVM.getIdentity());
            long[] after2 = gcAndCpu();
            // deltas against the reading before, whose values lie between 'before' and 'after'
            assertBetween(before2[0] - after[0], after2[0] - before[0], m.getGarbageCollectionCount());
            assertBetween(before2[1] - after[1], after2[1] - before[1], m.getGarbageCollectionTime());
            assertBetween(before2[2] - after[2], after2[2] - before[2], m.getCpuTime());
            // The two collectors' shares add up to the total count and time.
            assertEquals(m.getGarbageCollectionCount(), m.getGarbageCollectionGen1Count() + m.getGarbageCollectionGen2Count());
            assertEquals(m.getGarbageCollectionTime(), m.getGarbageCollectionGen1Time() + m.getGarbageCollectionGen2Time());
            // CPU time is in ns and divided down to ms, so under 1 ms the divisor would be 0. E.g.
            // 3 ms of GC in 60,000,000 ns of CPU gives 100 * 3 / 60 = 5 percent, by integer
            // division.
            if (m.getCpuTime() >= 1000000) {
                assertEquals(100 * m.getGarbageCollectionTime() / (m.getCpuTime() / 1000000),
                    new ObjectMapper().valueToTree(m).path("garbageCollectionPercentTime").asLong());
            }
            // Only the first reading follows the forced collection and the CPU burn.
            assertTrue(reading > 0 || m.getGarbageCollectionCount() >= 1 && m.getCpuTime() >= 50000000L);
            // The next reading's deltas run from this one.
            before = before2;
            after = after2;
        }
    }

    /**
     * Each status period counts the operation starts, request and link metrics, instances and warnings since the
     * period before, and the data service connections and bytes as deltas of the sender's totals; the status log
     * line shows the counts.
     */
    @Test
    public void statusCountsPerPeriod() throws Exception
    {
        StatusMetricListener listener = new StatusMetricListener();
        listener.setActive(true);
        String identity = MetricNames.Support.AgentStatus.getIdentity();
        // The first take ends the period since the agent started; its deltas are kept to add up
        // the sender's totals.
        AggregateMetric aggregate = listener.initializeAggregateMetric();
        StatusMetric start = (StatusMetric) listener.getAggregateMetricAndReset(identity, aggregate);

        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("ruleshost"));
        for (int i = 0; i < 3; i++) {
            // Three requests; the status log counts 3 servlet, 3 JDBC and 3 HTTP client
            // operations, hence 9 starts, 3 request and 6 link metrics.
            shop.checkout(s_agent, i == 2);
        }
        GlobalDefinitions.setSimulatorJVMContext(s_agent); // a request's end unbinds the simulated JVM
        Trace.getLogger(Trace.FunctionalArea.METRIC).warning("status rule test warning");
        // As the two deltas add up to the sender's totals, this waits for at least one connect
        // since the first take.
        SimulatorTestSupport.waitUntil("an upload", 5000, () -> SingletonManager.getSender().getDataServiceConnects() > start.dataServiceConnectCount);
        // Totals read before the take, so the sum of the two deltas lies between these and the
        // totals read after it.
        long connects = SingletonManager.getSender().getDataServiceConnects();
        long bytes = SingletonManager.getSender().getBytesSent();
        StatusMetric period = (StatusMetric) listener.getAggregateMetricAndReset(identity, aggregate);
        assertEquals(9, period.observationStartCount);
        assertEquals(3, period.createdRequestMetricCount);
        assertEquals(6, period.createdLinkMetricCount);
        assertEquals(3, period.createdInstanceCount);
        assertTrue(period.warningCount >= 1 && period.dataServiceConnectCount >= 1);
        // the two periods' deltas add up to the sender's totals when the second was taken
        assertBetween(connects, SingletonManager.getSender().getDataServiceConnects(), start.dataServiceConnectCount + period.dataServiceConnectCount);
        assertBetween(bytes, SingletonManager.getSender().getBytesSent(), start.byteSent + period.byteSent);

        // A take right after finds nothing new, which shows the one before reset the counts.
        StatusMetric next = (StatusMetric) listener.getAggregateMetricAndReset(identity, aggregate);
        assertEquals(0, next.observationStartCount + next.createdRequestMetricCount + next.createdLinkMetricCount + next.createdInstanceCount);
        List<String> lines = Files.readAllLines(new File(s_agent.getLogDirectory(), "AgentStatus.log").toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("traffic:    9, rMetrics:   3, lMetrics:   6, instances:   3")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("HTTP_CLIENT: 3") && l.contains("JDBC: 3") && l.contains("SERVLET: 3")));
    }

    /** The GC metric has a young and an old collector's usage, whatever their names (e.g. G1's). */
    @Test
    public void gcMetricOfBothCollectors()
    {
        GcMetric gc = new GcMetricListener().getMetric(MetricNames.Jvm.GC.getIdentity());
        assertNotNull("young collector", gc.getPsScavenge());
        assertNotNull("old collector", gc.getPsMarkSweep());
    }

    /** The instrumentation's usage recorded in a period is what the internal listener takes for that period. */
    @Test
    public void instrumentationUsagePerPeriod()
    {
        InstrumentationMetricListener listener = new InstrumentationMetricListener();
        listener.setActive(true);
        String identity = MetricNames.Internal.ActionInstrumentation.getIdentity();
        // This first read takes and clears whatever was recorded before, so the next one holds
        // only the two records below.
        listener.getMetric(identity);
        InternalInstrumentationMetricCollector.record("servlet", 300);
        InternalInstrumentationMetricCollector.record("servlet", 200);
        InternalInstrumentationMetric.Usage usage = ((InternalInstrumentationMetric) listener.getMetric(identity)).map.get("servlet");
        assertEquals(2, usage.instrumentationCount.get());
        // 300 + 200 ns over two records.
        assertEquals(500, usage.totalTimeNano.get());
        // A read right after finds nothing, as each read clears what it took.
        assertTrue(((InternalInstrumentationMetric) listener.getMetric(identity)).map.isEmpty());
    }

    /** @return GC count and time summed over the first two collectors (as the listener reads them), process CPU time */
    private static long[] gcAndCpu()
    {
        long[] values = new long[3];
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        // Only the first two collectors, as the listener reads them; a JVM with one collector sums
        // that one.
        for (int i = 0; i < Math.min(2, gcs.size()); i++) {
            values[0] += gcs.get(i).getCollectionCount();
            values[1] += gcs.get(i).getCollectionTime();
        }
        values[2] = OS.getProcessCpuTime();
        return values;
    }

    private static void assertBetween(long min, long max, long value)
    {
        // Both bounds are inclusive.
        assertTrue(value + " not in [" + min + ", " + max + "]", min <= value && value <= max);
    }
}
