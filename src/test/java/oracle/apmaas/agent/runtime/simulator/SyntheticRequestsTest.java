package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: synthetic (dyed) requests. A dyed request's instance is sent at once, not kept for sampling, and its dye
 * goes with the context it propagates to another server; the dyed starts and sends of each agent are throttled.
 */
public class SyntheticRequestsTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Before
    public void setUp() throws Exception
    {
        // A 10 min lifespan means sampled instances are sent only by the flush at shutdown.
        // Anything arriving earlier was sent at once.
        m_sim.agentProperties.put("oracle.apmaas.agent.sample.lifespan", "600000");
    }

    @Test
    public void dyedRequestsAreSentAtOnceWithinTheLimits() throws Exception
    {
        // The start limit applies only to the shop agent. It is removed before the inventory agent
        // starts, and that agent gets the send limit of 1 instead.
        m_sim.agentProperties.put("oracle.apmaas.agent.handler.synthMaxStart", "2");
        AgentInstance shopAgent = m_sim.startAgent("synthshop");
        m_sim.agentProperties.remove("oracle.apmaas.agent.handler.synthMaxStart");
        m_sim.agentProperties.put("oracle.apmaas.agent.handler.synthMaxSend", "1");
        AgentInstance inventoryAgent = m_sim.startAgent("synthinventory");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("synthshop"));
        SimulatorHost.Inventory inventory = new SimulatorHost.Inventory(SimulatorTestSupport.server("synthinventory"));
        // One undyed checkout, whose instances can only arrive with the shutdown flush. The check
        // below that more than 2 instances arrived relies on it.
        shop.checkout(shopAgent, inventory, inventoryAgent, false, false);
        for (int i = 0; i < 3; i++) {
            // The last argument dyes the request. With three dyed starts, the shop's limit of 2
            // throttles the third.
            shop.checkout(shopAgent, inventory, inventoryAgent, false, true);
        }

        // sent at once, long before the sample lifespan is over
        SimulatorTestSupport.waitUntil("synthetic instances", 10000,
            () -> synthetic(shopAgent).size() >= 2 && synthetic(inventoryAgent).size() >= 1);
        // Taken before shutdown, so the shop's synthetic instances must have arrived before the
        // flush.
        long sentAtOnce = System.currentTimeMillis();
        m_sim.shutdown(shopAgent);
        m_sim.shutdown(inventoryAgent);
        // the third dyed start is throttled on the shop server (2 starts), the inventory server sends one (1 send)
        List<Received> shopSynthetic = synthetic(shopAgent);
        List<Received> inventorySynthetic = synthetic(inventoryAgent);
        assertEquals(2, shopSynthetic.size());
        assertEquals(1, inventorySynthetic.size());
        assertTrue("other instances are sent when the samples are flushed", m_sim.observations(shopAgent, "Instance").size() > 2);
        List<String> shopIds = new ArrayList<String>();
        for (Received r : shopSynthetic) {
            assertTrue(r.time <= sentAtOnce);
            shopIds.add(r.json.path("metaData").path("id").asText());
        }
        // dyed through the context the shop's request propagated
        assertTrue(shopIds.contains(inventorySynthetic.get(0).json.path("metaData").path("globalInstanceId").asText()));
    }

    private List<Received> synthetic(AgentInstance agent)
    {
        List<Received> list = new ArrayList<Received>();
        for (Received r : m_sim.observations(agent, "Instance")) {
            if ("SYNTHETIC".equals(r.json.path("metaData").path("sampleReason").asText())) {
                list.add(r);
            }
        }
        return list;
    }
}
