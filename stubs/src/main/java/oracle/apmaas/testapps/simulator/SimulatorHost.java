// Stand-in for the test-apps simulator (the harness that drives simulated servers' agents): starts a simulated
// server's agent, runs simulated requests on it and shuts it down, through the simulator API.
package oracle.apmaas.testapps.simulator;

import java.util.Map;

import oracle.apmaas.agent.instrumentation.AgentSignalSender;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.simulator.AgentFactory;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

/**
 * The host side of the simulator.
 * <ul>
 * <li>{@link #startAgent}: the agent of a simulated server, created through {@link AgentFactory} with a service url
 * as upload root, registration enforced, and the given agent properties, then started.</li>
 * <li>{@link Shop}: a simulated application whose request is a servlet calling a database (JDBC) and an outside
 * HTTP service.</li>
 * <li>{@link #shutdownAgent}: the agent runtime's own shutdown, which stops each of its components.</li>
 * </ul>
 */
public class SimulatorHost
{
    /**
     * Creates and starts the agent of a simulated server. Registration is enforced and the agent registers with
     * the given key; the properties (e.g. the install directory, intervals) are set on the agent unless set as
     * system properties.
     *
     * @param uploadRoot the service's upload root
     */
    public static AgentInstance startAgent(ISimulatedServer server, String uploadRoot, String registrationKey, Map<String, String> properties)
    {
        AgentInstance agent = (AgentInstance) new AgentFactory().createAgentInstance(server, new SimulatorContext(uploadRoot, true));
        agent.setPropertyValue("oracle.apmaas.common.disableRegistrationEnforcement", "false");
        agent.setPropertyValue("oracle.apmaas.common.registrationKey", registrationKey);
        for (Map.Entry<String, String> p : properties.entrySet()) {
            if (System.getProperty(p.getKey()) == null) {
                agent.setPropertyValue(p.getKey(), p.getValue());
            }
        }
        agent.startup();
        return agent;
    }

    /**
     * Stops the agent the way its runtime stops when its JVM shuts down: metric and sampling processors flushed,
     * last upload, collectors, configuration and key map polling stopped, logs closed. Waits for it to finish.
     */
    public static void shutdownAgent(AgentInstance agent) throws InterruptedException
    {
        GlobalDefinitions.setSimulatorJVMContext(agent);
        try {
            AgentSignalSender.signalAgentShutdown();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Shutdown")) {
                t.join(30000);
            }
        }
    }

    /**
     * A simulated shop application on one server: the servlet <code>/shop/checkout</code> reads orders from a
     * database (JDBC, outside the simulation) and calls an outside payment service (HTTP client).
     */
    public static class Shop
    {
        public final SimulatedOperation checkout;
        public final SimulatedOperation selectOrders;
        public final SimulatedOperation payment;
        private int m_count;

        public Shop(ISimulatedServer server)
        {
            checkout = new SimulatedOperation("/shop/checkout", OperationGenre.SERVLET, "shop", "shop.war", server);
            selectOrders = new SimulatedOperation("SELECT * FROM ORDERS WHERE ID = ?", OperationGenre.JDBC, "ordersdb", "DB", null);
            payment = new SimulatedOperation("POST https://payments.example.com/pay", OperationGenre.HTTP_CLIENT, "payments", "payments.war", null);
        }

        /**
         * Runs one checkout request on the agent's server, taking some 20 to 35 ms (the payment call takes longer
         * from one request to the next, in a cycle of four); with fault, the payment call and the request fail.
         */
        public void checkout(AgentInstance agent, boolean fault) throws InterruptedException
        {
            SimulatedRequest r = new SimulatedRequest();
            agent.opRequestStart(r, checkout);
            Thread.sleep(2);
            agent.opCallStart(r, checkout, selectOrders, OperationRelationship.EXTERNAL);
            Thread.sleep(5);
            agent.opCallEnd(r, checkout, selectOrders, false);
            agent.opCallStart(r, checkout, payment, OperationRelationship.EXTERNAL);
            Thread.sleep(10 + 5 * (m_count++ % 4));
            agent.opCallEnd(r, checkout, payment, fault);
            Thread.sleep(1);
            agent.opRequestEnd(r, checkout, fault);
        }
    }
}
