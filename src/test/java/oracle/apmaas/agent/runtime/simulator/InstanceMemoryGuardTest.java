package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.runtime.instances.InstanceMemManager;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: the memory guard of request instances. Past the thresholds of the Instance configuration (received from the
 * service) new instances are abridged, then instances are no longer collected; once below them at a metric
 * interval, instances are collected in full again.
 */
public class InstanceMemoryGuardTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Before
    public void setUp() throws Exception
    {
        // With a 1000 ms metric interval, the resume at the next interval comes well inside the 10
        // s wait.
        m_sim.agentProperties.put("oracle.apmaas.agent.instance.count.invocations", "300");
        m_sim.agentProperties.put("oracle.apmaas.agent.sample.lifespan", "600000");
        m_sim.agentProperties.put("oracle.apmaas.agent.metric.reporting.interval", "1000");
    }

    @Test
    public void instancesAreAbridgedHaltedAndResumed() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("memhost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("memhost"));
        InstanceMemManager guard = agent.getInstanceMemManager();

        // abridged: a faulty request's instance (sent at once) has no call tree below its root
        configure(agent, shop, guard, "1-abridge", 0, 100);
        shop.checkout(agent, true);
        assertTrue(guard.shouldAbridge() && !guard.shouldHaltInstances());
        JsonNode abridged = m_sim.waitForObservations(agent, "Instance", 1, 5000).get(0).json;
        assertTrue(abridged.path("metaData").path("isAbridged").asBoolean());
        // Abridged: no children below the root invocation.
        assertEquals(0, abridged.path("rootInvocation").path("children").size());

        // halted: no instance at all
        configure(agent, shop, guard, "2-halt", 0, 0);
        shop.checkout(agent, true);
        shop.checkout(agent, true);
        assertTrue(guard.shouldHaltInstances());

        // resumed at the next metric interval
        configure(agent, shop, guard, "3-resume", 3, 7);
        SimulatorTestSupport.waitUntil("instance collection resumed", 10000, () -> !guard.shouldAbridge() && !guard.shouldHaltInstances());
        shop.checkout(agent, true);
        List<Received> instances = m_sim.waitForObservations(agent, "Instance", 2, 5000);
        // Exactly 2, the abridged one and the one after resuming; the two halted checkouts sent
        // none.
        assertEquals("none while halted", 2, instances.size());
        // Collected in full again, so the root has its two call children.
        assertEquals(2, instances.get(1).json.path("rootInvocation").path("children").size());
        SimulatorTestSupport.waitUntil("the metrics of the faulty requests, halted ones included", 10000,
            () -> m_sim.sum(agent, "RequestTypeMetricSet", "faultCount") >= 4);
        String log = new String(Files.readAllBytes(new File(agent.getLogDirectory(), "AgentErrors.log").toPath()), StandardCharsets.UTF_8);
        // The three messages must appear in this order in the one log file.
        assertTrue(log, log.matches("(?s).*Entering into abridged mode.*Halting instance collection.*Resuming normal instance collection based on threshold: 0.03\\..*"));
    }

    /** Hands the agent an Instance configuration as the service does; requests keep it uploading, and so polling. */
    private void configure(AgentInstance agent, SimulatorHost.Shop shop, InstanceMemManager guard, String name, int abridgedThreshold,
                           int haltThreshold) throws Exception
    {
        // A file in the notification directory is a message queued at the service.
        File f = new File(m_sim.service.getNotificationDirectory(), name + ".json");
        Files.write(f.toPath(), ("{\"type\":\"Configuration\",\"configuration\":{\"type\":\"Instance\",\"instanceAbridgedThreshold\":"
                                 + abridgedThreshold + ",\"instanceHaltThreshold\":" + haltThreshold + "}}").getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + 10000;
        // The guard holds fractions, percent / 100, so 7 must read 0.07; doubles are compared
        // exactly.
        while (guard.abridgeThreshold != abridgedThreshold / 100.0 || guard.haltThreshold != haltThreshold / 100.0) {
            // Fails after 10 s if the configuration never arrives.
            assertTrue("the configuration " + name + " applied", System.currentTimeMillis() < end);
            // A non-faulty request makes the agent upload, and so poll for the queued message.
            shop.checkout(agent, false);
            Thread.sleep(100);
        }
    }
}
