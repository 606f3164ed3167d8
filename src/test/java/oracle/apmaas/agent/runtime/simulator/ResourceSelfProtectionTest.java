/*
 * Checks that the agent's resource management stops the SIMULATOR entry point while a
 * ResourceManager file's heap thresholds count as bad, and starts it again once they are raised.
 * The file is written before the agent starts and rewritten mid-test. Checkouts run before the
 * stop and after the restart, and cart requests run in between. The uploaded metrics, the
 * operation discovery and AgentErrors.log then show that only the six checkouts were tracked.
 */
package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.testapps.simulator.SimulatedOperation;
import oracle.apmaas.testapps.simulator.SimulatedRequest;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job 11: with resource management enabled and a ResourceManager configuration file whose heap threshold the JVM
 * crosses, the perf scan stops the simulator entry point (requests no longer tracked); once the file raises the
 * threshold, the next scan starts it again.
 */
public class ResourceSelfProtectionTest
{
    /**
     * The two %s are filled by String.format with the low and high HeapMemory thresholds. The only
     * resource, the SIMULATOR entry point, depends on that one factor alone, with latency 0.
     */
    private static final String RED = "{\"type\":\"ResourceManager\",\"factors\":[{\"name\":\"HeapMemory\",\"lowThreshold\":%s,\"highThreshold\":%s}],"
                                      + "\"resources\":[{\"type\":\"EntryPoints\",\"name\":\"SIMULATOR\",\"latency\":0,\"factors\":[\"HeapMemory\"]}]}";

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Before
    public void setUp() throws Exception
    {
        // These must be in agentProperties before startAgent, because the rule applies them only
        // to agents started afterwards. The scan interval sets how often the factors are checked,
        // and the config poll picks up the rewritten file.
        m_sim.agentProperties.put("oracle.apmaas.agent.resourceMgmt.enable", "true");
        m_sim.agentProperties.put("oracle.apmaas.agent.perf.scanInterval", "5000");
        m_sim.agentProperties.put("oracle.apmaas.agent.configPollMillis", "500");
    }

    @Test
    public void heapThresholdStopsAndRestartsEntryPoint() throws Exception
    {
        // The file goes into the install directory's config folder, and it is written before
        // startAgent so the agent loads it at startup.
        File config = new File(m_sim.installDir, "config/ResourceManager.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), String.format(RED, "0.01", "0.02").getBytes(StandardCharsets.UTF_8));
        AgentInstance agent = m_sim.startAgent("reshost");
        // This proves the first version of the file was loaded, so the stop that follows comes
        // from its thresholds.
        assertNotNull("configuration file loaded", agent.getConfigurationManager().getConfiguration(ConfigurationTypeEnum.ResourceManager));
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("reshost"));
        // These three checkouts are tracked, and they count toward the six expected below.
        for (int i = 0; i < 3; i++) {
            shop.checkout(agent, false);
        }

        // runtimeDisabled is polled every 100 ms until the scan reports the bad factor.
        SimulatorTestSupport.waitUntil("SIMULATOR entry point stopped", 15000, () -> runtimeDisabled(agent));
        // The cart operation is driven directly through opRequestStart/opRequestEnd while the
        // entry point is stopped. Its OperationInfo must never appear, which is checked further
        // down.
        SimulatedOperation cart = new SimulatedOperation("/shop/cart", "SERVLET", "shop", "shop.war", SimulatorTestSupport.server("reshost"));
        for (int i = 0; i < 3; i++) {
            SimulatedRequest r = new SimulatedRequest();
            agent.opRequestStart(r, cart);
            agent.opRequestEnd(r, cart, false);
        }

        // The raised thresholds reach the agent through config polling, and a later scan starts
        // the entry point again.
        Files.write(config.toPath(), String.format(RED, "80", "90").getBytes(StandardCharsets.UTF_8));
        SimulatorTestSupport.waitUntil("SIMULATOR entry point started again", 15000, () -> !runtimeDisabled(agent));
        for (int i = 0; i < 3; i++) {
            shop.checkout(agent, false);
        }

        // the requests run while stopped came before the last ones: had they been tracked, they were sent by now
        m_sim.waitForObservations(agent, "OperationInfo", 3, 5000);
        String checkout = m_sim.operationId(agent, shop.checkout.getOperationName());
        SimulatorTestSupport.waitUntil("6 requests reported", 10000,
            () -> m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout) >= 6);
        // The wait accepts six or more, and this exact check then rejects any extra counted
        // completions: 3 before the stop plus 3 after the restart.
        assertEquals(6, m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout));
        // operationId returns null when no OperationInfo with that name was uploaded.
        assertNull("request run while stopped not tracked", m_sim.operationId(agent, cart.getOperationName()));

        String errors = new String(Files.readAllBytes(new File(agent.getLogDirectory(), "AgentErrors.log").toPath()), StandardCharsets.UTF_8);
        // Both log lines together show that the shutdown and the restart each happened.
        assertTrue(errors.contains("due to bad performance factor of HeapMemory, shutdown resource: EntryPoints#SIMULATOR"));
        assertTrue(errors.contains("due to all good performance factors, start up resource: EntryPoints#SIMULATOR"));
    }

    /**
     * The thread is bound to the agent's simulated JVM so that SingletonManager answers for this
     * agent. The finally block unbinds it even if the lookup throws.
     */
    private static boolean runtimeDisabled(AgentInstance agent)
    {
        GlobalDefinitions.setSimulatorJVMContext(agent);
        try {
            return SingletonManager.getEntryPointManager().isRuntimeDisabled(EntryPoint.SIMULATOR);
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();
        }
    }
}
