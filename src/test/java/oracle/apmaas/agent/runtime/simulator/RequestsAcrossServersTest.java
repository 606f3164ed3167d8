package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: context propagated between two simulated servers. The shop's checkout on one server calls the inventory
 * service of another synchronously and asynchronously: the callee's request types join the caller's global request,
 * and the callee's operation id comes back in the response context.
 */
public class RequestsAcrossServersTest
{
    private static final int REQUESTS = 3;

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void calleeJoinsCallersRequestAndSendsBackItsOperation() throws Exception
    {
        AgentInstance shopAgent = m_sim.startAgent("shopserver");
        AgentInstance inventoryAgent = m_sim.startAgent("inventoryserver");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("shopserver"));
        SimulatorHost.Inventory inventory = new SimulatorHost.Inventory(SimulatorTestSupport.server("inventoryserver"));
        for (int i = 0; i < REQUESTS; i++) {
            shop.checkout(shopAgent, inventory, inventoryAgent, false, false);
        }

        // The shop has one operation (checkout). The inventory server has two: the synchronous
        // reserve and the asynchronous order listener.
        m_sim.waitForObservations(shopAgent, "OperationInfo", 1, 5000);
        m_sim.waitForObservations(inventoryAgent, "OperationInfo", 2, 5000);
        String checkout = m_sim.operationId(shopAgent, shop.checkout.getOperationName());
        String reserve = m_sim.operationId(inventoryAgent, inventory.reserve.getOperationName());
        String listener = m_sim.operationId(inventoryAgent, inventory.orderListener.getOperationName());
        assertNotNull(checkout);
        assertNotNull(reserve);
        assertNotNull(listener);

        // the callee's request types (synchronous and asynchronous) are part of the caller's global request
        SimulatorTestSupport.waitUntil("the inventory server's request types and the shop's link to the reservation", 10000,
            () -> m_sim.sum(inventoryAgent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", reserve) >= REQUESTS
                  && m_sim.sum(inventoryAgent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", listener) >= REQUESTS
                  && m_sim.sum(shopAgent, "LinkMetricSet", "completedCount", "calleeOperationId", reserve) >= REQUESTS);
        // Each callee request type must count all REQUESTS only under checkout as the global
        // start, the caller operation and the caller's request type. Checkout starts the shop's
        // request type, so all three ids are the same.
        for (String callee : new String[] { reserve, listener }) {
            assertEquals(REQUESTS, m_sim.sum(inventoryAgent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", callee,
                                             "globalStartOperationId", checkout, "callerOperationId", checkout, "callerRequestTypeId", checkout));
        }
        // the reservation's id came back with the response; the asynchronous call got none
        assertEquals(REQUESTS, m_sim.sum(shopAgent, "LinkMetricSet", "completedCount", "callerOperationId", checkout, "calleeOperationId", reserve));
        // Only the caller is matched here because the asynchronous call gets no callee id back.
        assertEquals(REQUESTS, m_sim.sum(shopAgent, "LinkMetricSet", "asynchronousCount", "callerOperationId", checkout));

        // the callee's instances carry the global instance id of the caller's
        SimulatorTestSupport.waitUntil("sampled instances of both servers", 10000,
            () -> m_sim.observations(shopAgent, "Instance").size() >= 2 && m_sim.observations(inventoryAgent, "Instance").size() >= 4);
        // Ids of the shop's instances, so that every inventory instance's globalInstanceId can be
        // looked up among them.
        Set<String> shopInstances = new HashSet<String>();
        for (Received r : m_sim.observations(shopAgent, "Instance")) {
            shopInstances.add(r.json.path("metaData").path("id").asText());
        }
        for (Received r : m_sim.observations(inventoryAgent, "Instance")) {
            JsonNode md = r.json.path("metaData");
            assertTrue(md.toString(), shopInstances.contains(md.path("globalInstanceId").asText()));
            // Instances of the listener's request type come from the asynchronous call. All others
            // come from the synchronous reserve.
            boolean async = listener.equals(md.path("requestTypeId").asText());
            assertEquals(async ? "ASYNC" : "SYNC", r.json.path("rootInvocation").path("callType").asText());
        }
    }
}
