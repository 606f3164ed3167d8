/*
 * Runs eight checkouts on one simulated shop server, two of which end in fault, and checks what
 * its agent uploads. It looks for discovery of the checkout, database select and payment
 * operations and of three deployments, request-type and link metrics whose counts match the
 * requests and faults, and sampled instances whose call tree and fault flags agree. Uploads arrive
 * asynchronously, so each check first polls until the data is present, then asserts exact values.
 */
package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Jobs 2 and 3: simulated requests (a servlet calling a database and an outside HTTP service, some ending in fault)
 * produce request-type and link metrics, operation and deployment discovery, and sampled instances.
 */
public class SimulatedRequestsTest
{
    private static final int REQUESTS = 8;
    /**
     * Faulty checkouts come from i % 4 == 3, which over i = 0..7 holds only for i = 3 and i = 7,
     * giving 2.
     */
    private static final int FAULTS = 2;

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void requestsProduceMetricsDiscoveryAndInstances() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("shophost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("shophost"));
        for (int i = 0; i < REQUESTS; i++) {
            // The second argument makes the request end in fault.
            shop.checkout(agent, i % 4 == 3);
        }

        // discovery
        m_sim.waitForObservations(agent, "OperationInfo", 3, 5000);
        // These are version keys, the ids that metrics and instances refer to.
        String checkout = m_sim.operationId(agent, shop.checkout.getOperationName());
        String select = m_sim.operationId(agent, shop.selectOrders.getOperationName());
        String payment = m_sim.operationId(agent, shop.payment.getOperationName());
        assertNotNull(checkout);
        assertNotNull(select);
        assertNotNull(payment);
        Set<String> deployments = new HashSet<String>();
        for (Received r : m_sim.waitForObservations(agent, "DeploymentInfo", 3, 5000)) {
            // Each deployment is keyed as name:deploymentType, and the set collapses repeated
            // uploads of the same deployment.
            deployments.add(r.json.path("name").asText() + ":" + r.json.path("deploymentType").asText());
        }
        assertTrue(deployments.toString(), deployments.contains("shop:WAR") && deployments.contains("ordersdb:DB") && deployments.contains("payments:WAR"));

        // metrics, within a few reporting intervals (2 s)
        SimulatorTestSupport.waitUntil("request type and link metrics of " + REQUESTS + " requests", 10000,
            () -> m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout) >= REQUESTS
                  && m_sim.sum(agent, "LinkMetricSet", "completedCount", "calleeOperationId", select) >= REQUESTS
                  && m_sim.sum(agent, "LinkMetricSet", "completedCount", "calleeOperationId", payment) >= REQUESTS);
        // The wait only required at least REQUESTS, so this exact check catches double counting.
        assertEquals(REQUESTS, m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout));
        assertEquals(FAULTS, m_sim.sum(agent, "RequestTypeMetricSet", "faultCount", "requestTypeStartOperationId", checkout));
        assertEquals(REQUESTS, m_sim.sum(agent, "LinkMetricSet", "completedCount", "callerOperationId", checkout, "calleeOperationId", select));
        // The database link never faults. The faults show up on the payment link and on the
        // checkout itself.
        assertEquals(0, m_sim.sum(agent, "LinkMetricSet", "faultCount", "calleeOperationId", select));
        assertEquals(REQUESTS, m_sim.sum(agent, "LinkMetricSet", "completedCount", "callerOperationId", checkout, "calleeOperationId", payment));
        assertEquals(FAULTS, m_sim.sum(agent, "LinkMetricSet", "faultCount", "calleeOperationId", payment));

        // sampled instances, sent once the sample lifespan (2 s) is over: a faulty one and the slowest and fastest
        SimulatorTestSupport.waitUntil("sampled instances", 10000, () -> reasons(m_sim.observations(agent, "Instance")).containsAll(
            java.util.Arrays.asList("FAULT", "MAX_TIME", "MIN_TIME")));
        List<Received> instances = m_sim.observations(agent, "Instance");
        // Sampling keeps a subset, so there can be no more instances than the eight requests.
        assertTrue(instances.size() <= REQUESTS);
        for (Received r : instances) {
            assertEquals(checkout, r.json.path("metaData").path("requestTypeId").asText());
            assertEquals(checkout, r.json.path("rootInvocation").path("operationId").asText());
            // The two children are the select call and the payment call under the checkout.
            assertEquals(2, r.json.path("rootInvocation").path("children").size());
            // An instance must be flagged faulty in both places exactly when its sample reason is
            // FAULT. The MAX_TIME and MIN_TIME samples must not be faulty.
            boolean faulty = "FAULT".equals(r.json.path("metaData").path("sampleReason").asText());
            assertEquals(faulty, r.json.path("metaData").path("endedInFault").asBoolean());
            assertEquals(faulty, r.json.path("rootInvocation").path("isFault").asBoolean());
        }
    }

    /**
     * Collects the distinct sample reasons, so the wait above can check that FAULT, MAX_TIME and
     * MIN_TIME all arrived.
     */
    private static Set<String> reasons(List<Received> instances)
    {
        Set<String> reasons = new HashSet<String>();
        for (Received r : instances) {
            reasons.add(r.json.path("metaData").path("sampleReason").asText());
        }
        return reasons;
    }
}
