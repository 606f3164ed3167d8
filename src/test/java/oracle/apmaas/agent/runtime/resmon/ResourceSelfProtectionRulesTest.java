/*
 * Tests resource self-protection at four levels. First, factor listeners (PerfMonitor,
 * GCPerfListener, CpuTimePerfListener) are rated against thresholds. Second, ResourceMgr decides
 * stops and starts from hand-built status lists under timed latencies. Third, the two
 * LatencyController variants are called directly. Fourth, full scans run in a started simulated
 * agent. Thresholds are pushed to extremes (0.01/0.02 or 99.8/99.9) so that the rating does not
 * depend on the machine's real load. Res only counts startup and shutdown calls. The timing checks
 * rely on sleeps that exceed each latency by about 50 ms.
 */
package oracle.apmaas.agent.runtime.resmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.resmon.perf.CpuTimePerfListener;
import oracle.apmaas.agent.runtime.resmon.perf.GCPerfListener;
import oracle.apmaas.agent.runtime.resmon.perf.PerfMonitor;
import oracle.apmaas.agent.runtime.resmon.perf.PerfStatus;
import oracle.apmaas.agent.runtime.resmon.perf.Status;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationBase;
import oracle.apmaas.common.agentToEngine.configuration.agent.IResourceConfiguration;

/**
 * The rules resource self-protection rests on: each factor rated GREEN/YELLOW/RED against its thresholds (defaults
 * when none or invalid), a resource stopped only when one of its own factors stays RED past its latency and started
 * again only when they are all GREEN, the agent itself stopped for good, and the V1/V2 latency controllers.
 */
public class ResourceSelfProtectionRulesTest
{
    /**
     * The invocation handler loaded under this name is the one whose entry-point switches the scan
     * test checks.
     */
    private static final String HANDLER = "oracle.apmaas.agent.runtime.handler.BaseInvocationHandler";

    /**
     * Provides the simulator install root for the scan test.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void factorsRatedAgainstThresholds() throws Exception
    {
        // initialize() comes before applyConfiguration.
        PerfMonitor monitor = new PerfMonitor();
        monitor.initialize();
        // The three bands are placed so the JVM's real heap share lies above the first, between
        // the bounds of the second, and below the third, giving RED, YELLOW and GREEN.
        monitor.applyConfiguration(config("{\"name\":\"HeapMemory\",\"lowThreshold\":0.01,\"highThreshold\":0.02}", "").getFactors());
        assertEquals(Status.RED, status(monitor, "HeapMemory"));
        monitor.applyConfiguration(config("{\"name\":\"HeapMemory\",\"lowThreshold\":0.01,\"highThreshold\":99.9}", "").getFactors());
        assertEquals(Status.YELLOW, status(monitor, "HeapMemory"));
        monitor.applyConfiguration(config("{\"name\":\"HeapMemory\",\"lowThreshold\":99.8,\"highThreshold\":99.9}", "").getFactors());
        assertEquals(Status.GREEN, status(monitor, "HeapMemory"));
        // low above high: the defaults (80/90) are used; a factor left out goes back to its defaults
        monitor.applyConfiguration(config("{\"name\":\"HeapMemory\",\"lowThreshold\":0.02,\"highThreshold\":0.01}", "").getFactors());
        assertEquals(Status.GREEN, status(monitor, "HeapMemory"));
        // RED is set first and then an empty factor list is applied; GREEN afterwards shows the
        // left-out factor went back to its defaults rather than keeping the RED thresholds.
        monitor.applyConfiguration(config("{\"name\":\"HeapMemory\",\"lowThreshold\":0.01,\"highThreshold\":0.02}", "").getFactors());
        monitor.applyConfiguration(config("", "").getFactors());
        assertEquals(Status.GREEN, status(monitor, "HeapMemory"));

        // GC: share of the time since the last rating spent collecting; the first rating has no base yet
        GCPerfListener gc = new GCPerfListener();
        // With such tiny thresholds the first rating still reports YELLOW, since it has no earlier
        // reading to compare against.
        gc.setLowThreshold(0.0001f);
        gc.setHighThreshold(0.0002f);
        assertEquals(Status.YELLOW, gc.getStatus().getStatus());
        long gcTime = gcTime();
        // System.gc is repeated, up to 50 times, until the summed GC time grows, so the window
        // being rated has a nonzero GC share; any such share exceeds 0.0002.
        for (int i = 0; i < 50 && gcTime() == gcTime; i++) {
            System.gc();
        }
        assertEquals(Status.RED, gc.getStatus().getStatus());
        gc.setLowThreshold(50f);
        gc.setHighThreshold(60f);
        // The 20 ms sleep gives the next window some length; with thresholds at 50/60 the little
        // GC in it rates GREEN.
        Thread.sleep(20);
        assertEquals(Status.GREEN, gc.getStatus().getStatus());

        // CpuTime: agent (instrumentation) time in ns against the process CPU time of the sample window
        CpuTimePerfListener cpu = new CpuTimePerfListener();
        // A CpuTime listener that has not been started rates GREEN.
        assertEquals(Status.GREEN, cpu.getStatus().getStatus());
        cpu.start();
        // About 100 s of agent time against roughly 20 ms of burned CPU pushes the ratio far past
        // any threshold. The GREEN in the next window, with nothing added, shows that only the
        // agent time added within a window counts.
        InternalInstrumentationMetricCollector.agentTime.addAndGet(100L * 1000 * 1000 * 1000);
        burnCpu();
        cpu.stop();
        assertEquals(Status.RED, cpu.getStatus().getStatus());
        cpu.start();
        burnCpu();
        cpu.stop();
        assertEquals(Status.GREEN, cpu.getStatus().getStatus());
    }

    @Test
    public void latencyBeforeActing() throws Exception
    {
        ResourceMgr mgr = new ResourceMgr();
        // The manager is initialized here and cleaned up in finally.
        mgr.initialize();
        try {
            Res a = new Res("a", 100);
            Res b = new Res("b", 300);
            // stopped once RED for longer than its latency, counted from the last turn to RED
            mgr.tryShutdownResource(b, statuses(Status.RED));
            // The YELLOW call ends the RED run, so the first 350 ms do not count; the RED at about
            // 350 ms restarts the clock. At about 700 ms, 350 ms of RED exceeds the 300 ms latency
            // and b stops once.
            mgr.tryShutdownResource(b, statuses(Status.YELLOW));
            Thread.sleep(350);
            mgr.tryShutdownResource(b, statuses(Status.GREEN, Status.RED));
            assertEquals(0, b.m_stops);
            Thread.sleep(350);
            mgr.tryShutdownResource(b, statuses(Status.RED));
            assertEquals(1, b.m_stops);
            // a has a 100 ms latency, so RED seen again 150 ms later stops it.
            mgr.tryShutdownResource(a, statuses(Status.RED));
            Thread.sleep(150);
            mgr.tryShutdownResource(a, statuses(Status.RED));
            assertEquals(1, a.m_stops);

            // started once all factors are GREEN, after the start latency (V2: b at once, a 300 - 100 ms later)
            mgr.tryStartupResource(b, statuses(Status.GREEN, Status.YELLOW));
            assertEquals(0, b.m_starts);
            mgr.tryStartupResource(b, statuses(Status.GREEN, Status.GREEN));
            assertEquals(1, b.m_starts);
            // a waits 300 - 100 = 200 ms, so two immediate calls do nothing and the call after the
            // 250 ms sleep starts it.
            mgr.tryStartupResource(a, statuses(Status.GREEN));
            mgr.tryStartupResource(a, statuses(Status.GREEN));
            assertEquals(0, a.m_starts);
            Thread.sleep(250);
            mgr.tryStartupResource(a, statuses(Status.GREEN));
            assertEquals(1, a.m_starts);
        } finally {
            mgr.cleanup();
        }
    }

    @Test
    public void latencyControllers()
    {
        Res a = new Res("a", 100);
        Res b = new Res("b", 300);
        Res c = new Res("c", 50);
        // V1 gives both the stop and the start latency as the resource's own latency.
        LatencyController v1 = new LatencyControllerV1();
        v1.resStopped(b);
        assertEquals(300, v1.getStopLatency(b));
        assertEquals(300, v1.getStartLatency(b));

        // V2: the resource with the biggest latency starts first, the others wait for the difference
        LatencyController v2 = new LatencyControllerV2();
        // a is stopped twice; the repeat does not change the numbers. With 300 as the largest
        // latency, the start waits are a 300-100=200, b 0 and c 300-50=250, while stop latencies
        // stay each resource's own.
        v2.reset();
        v2.resStopped(a);
        v2.resStopped(b);
        v2.resStopped(c);
        v2.resStopped(a);
        assertEquals(100, v2.getStopLatency(a));
        assertEquals(200, v2.getStartLatency(a));
        assertEquals(0, v2.getStartLatency(b));
        assertEquals(250, v2.getStartLatency(c));
        // After b starts, c still waits 250; after a starts, c waits 100 - 50 = 50.
        v2.resStarted(b);
        assertEquals(250, v2.getStartLatency(c));
        // once the biggest of the stopped resources has started, the rest wait relative to it
        v2.resStarted(a);
        assertEquals(50, v2.getStartLatency(c));
        // a resource found stopped that it did not stop (none stopped yet) starts without waiting
        LatencyController fresh = new LatencyControllerV2();
        assertEquals(0, fresh.getStartLatency(a));
        fresh.resStarted(a);
    }

    @Test
    public void scanActsOnOwnFactorsAfterLatency() throws Exception
    {
        SimulatorTestSupport sim = new SimulatorTestSupport(m_tmp.getRoot());
        // Enabling resource management is what creates the ResourceMgr used here.
        sim.agentProperties.put("oracle.apmaas.agent.resourceMgmt.enable", "true");
        // The 10-minute scan interval leaves scanning to the explicit scan() calls.
        sim.agentProperties.put("oracle.apmaas.agent.perf.scanInterval", "600000");
        try {
            AgentInstance agent = sim.startAgent("ruleshost");
            GlobalDefinitions.setSimulatorJVMContext(agent);
            ResourceMgr mgr = SingletonManager.getResourceMgr();
            InvocationHandler handler = AgentClassLoader.getInvocationHandler(HANDLER);
            // SIMULATOR depends on HeapMemory with a 300 ms latency; JDBC depends only on CpuTime
            // with none.
            String resources = "{\"type\":\"EntryPoints\",\"name\":\"SIMULATOR\",\"latency\":300,\"factors\":[\"HeapMemory\"]},"
                               + "{\"type\":\"EntryPoints\",\"name\":\"JDBC\",\"latency\":0,\"factors\":[\"CpuTime\"]}";
            String red = "{\"name\":\"HeapMemory\",\"lowThreshold\":0.01,\"highThreshold\":0.02},{\"name\":\"CpuTime\",\"lowThreshold\":0.01,\"highThreshold\":0.02}";
            String yellow = "{\"name\":\"HeapMemory\",\"lowThreshold\":0.01,\"highThreshold\":99.9}";
            String green = "{\"name\":\"HeapMemory\",\"lowThreshold\":99.8,\"highThreshold\":99.9}";

            // the latency counts from the scan that found the factor RED
            mgr.applyConfiguration(config(red, resources));
            mgr.scan();
            assertTrue(handler.isEntryPointEnabled(EntryPoint.SIMULATOR));
            Thread.sleep(400);
            mgr.scan();
            assertFalse("stopped once RED past its latency", handler.isEntryPointEnabled(EntryPoint.SIMULATOR));
            assertTrue("JDBC's own factor is not RED", handler.isEntryPointEnabled(EntryPoint.JDBC));

            // YELLOW is not enough to start a stopped resource; only the GREEN scan enables it
            // again.
            mgr.applyConfiguration(config(yellow, resources));
            mgr.scan();
            assertFalse("YELLOW keeps it stopped", handler.isEntryPointEnabled(EntryPoint.SIMULATOR));
            mgr.applyConfiguration(config(green, resources));
            mgr.scan();
            assertTrue("GREEN starts it again", handler.isEntryPointEnabled(EntryPoint.SIMULATOR));

            // an EntryPoints resource without name stands for all entry points
            String all = "{\"type\":\"EntryPoints\",\"latency\":0,\"factors\":[\"HeapMemory\"]}";
            // The nameless resource must act on SIMULATOR too, and it does so with no wait at
            // latency 0.
            mgr.applyConfiguration(config(red, all));
            mgr.scan();
            assertFalse(handler.isEntryPointEnabled(EntryPoint.SIMULATOR));
            mgr.applyConfiguration(config(green, all));
            mgr.scan();
            assertTrue(handler.isEntryPointEnabled(EntryPoint.SIMULATOR));

            // the agent: stopped (every request untracked), the scan then leaves everything else, and no way back
            mgr.applyConfiguration(config(red, "{\"name\":\"ApmAgent\",\"latency\":0}," + resources.replace("300", "0")));
            mgr.scan();
            assertFalse(SingletonManager.isAgentInitialized());
            assertFalse(handler.isEntryPointEnabled(EntryPoint.SIMULATOR));
            // The handler reports SIMULATOR off, yet the entry-point manager does not mark it
            // runtime-disabled, so the stop comes from the agent as a whole, not from a
            // per-resource stop.
            assertFalse(SingletonManager.getEntryPointManager().isRuntimeDisabled(EntryPoint.SIMULATOR));
            // Even all-GREEN factors do not bring the agent back.
            mgr.applyConfiguration(config(green, "{\"name\":\"ApmAgent\",\"latency\":0}"));
            mgr.scan();
            assertFalse(SingletonManager.isAgentInitialized());
        } finally {
            // Runs even when an assertion fails, so the simulated JVM binding and the agent do not
            // leak into later tests.
            GlobalDefinitions.removeSimulatorJVMContext();
            sim.close();
        }
    }

    private static IResourceConfiguration config(String factors, String resources) throws Exception
    {
        // The fragments are joined into JSON arrays, so an empty string gives an empty factor or
        // resource list.
        String json = "{\"type\":\"ResourceManager\",\"factors\":[" + factors + "],\"resources\":[" + resources + "]}";
        return (IResourceConfiguration) ConfigurationBase.readConfiguration(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static Status status(PerfMonitor monitor, String name)
    {
        // Returns null when the factor is absent; if names repeat, the last one wins.
        Map<String, Status> statuses = new HashMap<String, Status>();
        List<PerfStatus> list = monitor.getPerfStatuses();
        for (PerfStatus s : list) {
            statuses.put(s.getName(), s.getStatus());
        }
        return statuses.get(name);
    }

    private static List<PerfStatus> statuses(Status... values)
    {
        List<PerfStatus> list = new ArrayList<PerfStatus>();
        for (Status value : values) {
            PerfStatus status = new PerfStatus();
            // Names F0, F1, … by position, so each factor in the list is distinct.
            status.setName("F" + list.size());
            status.setStatus(value);
            list.add(status);
        }
        return list;
    }

    private static long gcTime()
    {
        // Sums over all collectors, so a collection by any of them changes the result.
        long time = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            time += bean.getCollectionTime();
        }
        return time;
    }

    private static void burnCpu()
    {
        // Burns about 20 ms of wall time; on a busy machine that may be less CPU time.
        long end = System.nanoTime() + 20000000L;
        double x = 0;
        while (System.nanoTime() < end) {
            x += Math.sqrt(x + 1);
        }
        // The check on x gives the loop a result that is actually used.
        assertTrue(x > 0);
    }

    /** A resource of given latency. */
    private static class Res extends BaseResLifecycle
    {
        private final String m_name;
        /**
         * Counts of startup and shutdown calls, read directly by the tests.
         */
        int m_starts;
        int m_stops;

        Res(String name, long latency)
        {
            m_name = name;
            setLatency(latency);
        }

        @Override
        public void startup()
        {
            m_starts++;
        }

        @Override
        public void shutdown()
        {
            m_stops++;
        }

        @Override
        public String name()
        {
            return m_name;
        }

        @Override
        public ResourceState state()
        {
            // Reports UP whatever startup or shutdown calls were made.
            return ResourceState.UP;
        }
    }
}
