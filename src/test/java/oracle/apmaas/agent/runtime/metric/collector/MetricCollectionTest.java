/*
 * Starts a simulated agent whose local MetricCollector configuration sets a 500 ms interval, runs
 * four checkouts through the simulated shop, and then checks what the collector produced. It
 * checks three things: the metric sets against the JVM, host and app-server discovery records and
 * this process's own MXBean values, the OS/JVM MBeans on the platform MBean server, and the counts
 * in the status log. Most checks poll with timeouts, and statusCounts re-reads the whole log on
 * each poll. Finally it drops a service-side configuration into the notification directory and
 * checks that the new interval, the JMX switch and the disabled metric take effect.
 */
package oracle.apmaas.agent.runtime.metric.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job 6: in a started simulated server, the listeners registered through {@link AgentMetricCollector} read this
 * JVM's values every collection interval of the MetricCollector configuration (a local file): the JVM, host and
 * app-server metric sets reach the service, the OS/JVM metrics are platform MBeans, and the status log counts the
 * simulated traffic; a MetricCollector configuration from the service restarts the collector with its settings.
 */
public class MetricCollectionTest
{
    /**
     * The expected status counts scale with this: per the assertions below, each checkout adds
     * three operation starts, one request metric, two link metrics and one instance, so 4 requests
     * give 12, 4, 8 and 4.
     */
    private static final int REQUESTS = 4;
    /**
     * Captures the four numbers of a status line; the \s* allows the padding the log uses (e.g.
     * "traffic:    9"), and find() lets the text sit anywhere in the line.
     */
    private static final Pattern STATUS = Pattern.compile("traffic:\\s*(\\d+), rMetrics:\\s*(\\d+), lMetrics:\\s*(\\d+), instances:\\s*(\\d+)");

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void metricsOfThisJvmAreSentPublishedAndCounted() throws Exception
    {
        // The configuration is written before startAgent so the agent starts with the 500 ms
        // interval, which keeps the 5 s waits below well within reach.
        File config = new File(m_sim.installDir, "config/MetricCollector.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"type\":\"MetricCollector\",\"collectionInterval\":500}".getBytes(StandardCharsets.UTF_8));
        m_sim.agentProperties.put("oracle.apmaas.agent.trace.overhead", "true");
        AgentInstance agent = m_sim.startAgent("metrichost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("metrichost"));
        // Only the second checkout (i == 1) passes true.
        for (int i = 0; i < REQUESTS; i++) {
            shop.checkout(agent, i == 1);
        }

        // metric sets with this JVM's values, keyed by the discovered JVM, host and app server
        String jvm = m_sim.waitForObservations(agent, "JVM", 1, 5000).get(0).json.path("versionKey").asText();
        // Host and AppServer records are read without a wait, right after the JVM record was seen.
        String host = m_sim.observations(agent, "Host").get(0).json.path("versionKey").asText();
        String appServer = m_sim.observations(agent, "AppServer").get(0).json.path("versionKey").asText();
        // The second JVM set is checked because the first reading of a JVM listener carries -1
        // deltas, which the cpuTime and GC count checks below would reject.
        m_sim.waitForObservations(agent, "JVMMetricSet", 2, 5000);
        List<JsonNode> jvmMetrics = m_sim.metrics(agent, "JVMMetricSet");
        JsonNode second = jvmMetrics.get(1);
        // Max and initial heap are fixed for the process, so they must match exactly; used size
        // varies and is only checked to be positive.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        assertEquals(jvm, second.path("versionKey").asText());
        assertEquals(appServer, second.path("appServerVersionKey").asText());
        assertEquals(heap.getMax(), second.path("heapMemoryMaxSize").asLong());
        assertEquals(heap.getInit(), second.path("heapMemoryInitialSize").asLong());
        assertTrue(second.toString(), second.path("heapMemoryUsedSize").asLong() > 0 && second.path("cpuTime").asLong() >= 0
                                      && second.path("garbageCollectionCount").asLong() >= 0);
        // A HostMetricSet observation wraps its metrics in a metricSet array; the first entry is
        // taken.
        JsonNode hostMetric = m_sim.waitForObservations(agent, "HostMetricSet", 1, 5000).get(0).json.path("metricSet").get(0);
        assertEquals(host, hostMetric.path("versionKey").asText());
        assertEquals(((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize(),
            hostMetric.path("totalPhysicalMemory").asLong());
        assertEquals(appServer, m_sim.waitForObservations(agent, "AppServerMetricSet", 1, 5000).get(0).json.path("metricSet").get(0)
            .path("versionKey").asText());

        // the OS/JVM metric objects as platform MBeans
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Kept for the later check that this MBean is gone once the service configuration turns
        // JMX off.
        ObjectName memory = new ObjectName("oracle.apmaas.agent.metric:type=osjvm,name=Jvm.Memory");
        for (String name : new String[] { "Info.JVM", "Info.OS", "Jvm.System", "Jvm.Memory", "Jvm.Threads", "Jvm.GC" }) {
            ObjectName on = new ObjectName("oracle.apmaas.agent.metric:type=osjvm,name=" + name);
            // Registration is not assumed to be done at agent start, so each name is polled for up
            // to 5 s.
            SimulatorTestSupport.waitUntil("MBean " + on, 5000, () -> server.isRegistered(on));
        }
        // HeapMemoryUsage comes back as open-MBean CompositeData, whose "max" item is compared
        // with the platform MXBean's value.
        assertEquals(heap.getMax(), ((CompositeData) server.getAttribute(memory, "HeapMemoryUsage")).get("max"));
        assertEquals(Runtime.getRuntime().availableProcessors(),
            server.getAttribute(new ObjectName("oracle.apmaas.agent.metric:type=osjvm,name=Info.OS"), "AvailableProcessors"));
        assertEquals(ManagementFactory.getRuntimeMXBean().getName(),
            server.getAttribute(new ObjectName("oracle.apmaas.agent.metric:type=osjvm,name=Info.JVM"), "Name"));
        assertTrue(((Number) server.getAttribute(new ObjectName("oracle.apmaas.agent.metric:type=osjvm,name=Jvm.Threads"), "ThreadCount")).intValue() > 0);

        // the status lines count each operation start, request and link metric, and instance once
        File statusLog = new File(agent.getLogDirectory(), "AgentStatus.log");
        // Counts can be spread over several status lines, so the wait is on the sums reaching at
        // least 12 starts and 4 instances.
        SimulatorTestSupport.waitUntil("status lines counting the requests", 5000,
            () -> statusCounts(statusLog)[0] >= 3 * REQUESTS && statusCounts(statusLog)[3] >= REQUESTS);
        int lines = statusCounts(statusLog)[4];
        // One more line after the totals are reached gives any double counting a chance to show
        // up, so that the exact equalities below are meaningful.
        SimulatorTestSupport.waitUntil("one more status line", 5000, () -> statusCounts(statusLog)[4] > lines);
        int[] counts = statusCounts(statusLog);
        assertEquals(3 * REQUESTS, counts[0]);
        assertEquals(REQUESTS, counts[1]);
        assertEquals(2 * REQUESTS, counts[2]);
        assertEquals(REQUESTS, counts[3]);
        // the action diagnostic report keeps its own interval (10 minutes), not the collection interval
        assertEquals(0, new File(agent.getLogDirectory()).list((dir, name) -> name.startsWith("Support.ActionDiagnostic_")).length);

        // a MetricCollector configuration from the service restarts the collector: no MBeans, AppServer.Host off
        Files.write(new File(m_sim.service.getNotificationDirectory(), "metric.json").toPath(),
            ("{\"type\":\"Configuration\",\"configuration\":{\"type\":\"MetricCollector\",\"collectionInterval\":300,"
             + "\"enableJmx\":false,\"disabledMetrics\":[\"AppServer.Host\"]}}").getBytes(StandardCharsets.UTF_8));
        MetricCollector collector = MetricCollector.getSingleton();
        // Both conditions are polled, up to 10 s, because the new configuration takes effect
        // asynchronously.
        SimulatorTestSupport.waitUntil("the collector restarted", 10000,
            () -> collector.getConfig().getCollectionInterval() == 300 && !collector.isActive("AppServer.Host"));
        // The JMX switch removes the OS/JVM MBeans, while the JVM metric stays active.
        assertTrue(!server.isRegistered(memory) && collector.isActive("AppServer.JVM"));
        int jvmSets = m_sim.observations(agent, "JVMMetricSet").size();
        // Two more JVM sets are awaited before the host count is taken, so any host set already
        // under way from before the change has arrived.
        m_sim.waitForObservations(agent, "JVMMetricSet", jvmSets + 2, 5000);
        int hostSets = m_sim.observations(agent, "HostMetricSet").size();
        m_sim.waitForObservations(agent, "JVMMetricSet", jvmSets + 4, 5000);
        // Two further JVM sets arrive while the host count stays the same, which shows
        // AppServer.Host is no longer sent while collection goes on.
        assertEquals(hostSets, m_sim.observations(agent, "HostMetricSet").size());
    }

    /** @return traffic, rMetrics, lMetrics and instances summed over the status lines, and the number of lines */
    private static int[] statusCounts(File statusLog)
    {
        // Slots 0 to 3 hold the summed counts in pattern order; slot 4 counts the matching lines.
        int[] sums = new int[5];
        // An unreadable or not-yet-created log yields all zeros, which just keeps the waits
        // polling.
        try {
            for (String line : Files.readAllLines(statusLog.toPath(), StandardCharsets.UTF_8)) {
                Matcher m = STATUS.matcher(line);
                if (m.find()) {
                    for (int i = 0; i < 4; i++) {
                        // Group i + 1 is used because group 0 is the whole match.
                        sums[i] += Integer.parseInt(m.group(i + 1));
                    }
                    sums[4]++;
                }
            }
        }
        catch (java.io.IOException e) {
            // not written yet
        }
        return sums;
    }
}
