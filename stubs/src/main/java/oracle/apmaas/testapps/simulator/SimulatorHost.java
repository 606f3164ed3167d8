// Stand-in for the test-apps simulator (the harness that drives simulated servers' agents): starts a simulated
// server's agent, runs simulated requests on it and shuts it down, through the simulator API.
package oracle.apmaas.testapps.simulator;

import java.util.Map;
import java.util.function.BooleanSupplier;

import oracle.apmaas.agent.instrumentation.AgentSignalSender;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.simulator.AgentFactory;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.api.OracleApm;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

/**
 * The host side of the simulator.
 * <ul>
 * <li>{@link #startAgent}: the agent of a simulated server, created through {@link AgentFactory} with a service url
 * as upload root, registration enforced, and the given agent properties, then started.</li>
 * <li>{@link Shop}: a simulated application whose request is a servlet calling a database (JDBC) and an outside
 * HTTP service; its checkout may also call {@link Inventory}, an application on another server.</li>
 * <li>{@link #inServer}: application code (e.g. calls of {@link OracleApm}) run in a simulated server's JVM.</li>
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
        /** extra time (ms) each payment call takes, making the requests slow (0 by default) */
        public long paymentDelay;

        public Shop(ISimulatedServer server)
        {
            checkout = new SimulatedOperation("/shop/checkout", OperationGenre.SERVLET, "shop", "shop.war", server);
            selectOrders = new SimulatedOperation("SELECT * FROM ORDERS WHERE ID = ?", OperationGenre.JDBC, "ordersdb", "DB", null);
            payment = new SimulatedOperation("POST https://payments.example.com/pay", OperationGenre.HTTP_CLIENT, "payments", "payments.war", null);
        }

        /**
         * Runs one checkout request on the agent's server, taking some 20 to 35 ms (the payment call takes longer
         * from one request to the next, in a cycle of four), plus {@link #paymentDelay}; with fault, the payment
         * call and the request fail.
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
            Thread.sleep(10 + 5 * (m_count++ % 4) + paymentDelay);
            agent.opCallEnd(r, checkout, payment, fault);
            Thread.sleep(1);
            agent.opRequestEnd(r, checkout, fault);
        }

        /**
         * Runs one checkout request that also goes to the inventory server: a synchronous remote call of
         * {@link Inventory#reserve} (run there by the inventory server's agent, with the context the call carries)
         * and an asynchronous remote call of {@link Inventory#orderListener}, taken by the inventory server once the
         * checkout is over. A dyed request is a synthetic one, marked so (as a probe does on a synthetic monitor's
         * header) at its start only: the dye reaches the inventory server through the propagated context.
         */
        public void checkout(AgentInstance agent, Inventory inventory, AgentInstance inventoryAgent, boolean fault, boolean dyed)
            throws InterruptedException
        {
            SimulatedRequest r = new SimulatedRequest();
            SimulatedRequest message = new SimulatedRequest();
            if (dyed) {
                InvocationInfo.threadLocalDyeConfig.set((byte) 1);
            }
            try {
                agent.opRequestStart(r, checkout);
            } finally {
                InvocationInfo.threadLocalDyeConfig.remove();
            }
            agent.opCallStart(r, checkout, selectOrders, OperationRelationship.EXTERNAL);
            Thread.sleep(5);
            agent.opCallEnd(r, checkout, selectOrders, false);
            agent.opCallStart(r, checkout, inventory.reserve, OperationRelationship.REMOTE);
            inventory.reserve(inventoryAgent, r);
            agent.opCallEnd(r, checkout, inventory.reserve, false);
            agent.opAsyncCallStart(r, message, checkout, inventory.orderListener, OperationRelationship.REMOTE);
            agent.opCallEnd(r, checkout, inventory.orderListener, false);
            agent.opCallStart(r, checkout, payment, OperationRelationship.EXTERNAL);
            Thread.sleep(10 + 5 * (m_count++ % 4));
            agent.opCallEnd(r, checkout, payment, fault);
            agent.opRequestEnd(r, checkout, fault);
            inventory.takeOrder(inventoryAgent, message);
        }

        /**
         * Runs one express checkout: the application names its transaction {@link #EXPRESS} with
         * {@link OracleApm#setTxName} before its calls and, the payment being declined, records the error with
         * {@link OracleApm#recordError(String, Exception)}; the request itself ends without fault.
         *
         * @return what setTxName and recordError returned
         */
        public boolean[] expressCheckout(AgentInstance agent) throws InterruptedException
        {
            SimulatedRequest r = new SimulatedRequest();
            agent.opRequestStart(r, checkout);
            boolean named = inServer(agent, () -> OracleApm.setTxName(EXPRESS));
            agent.opCallStart(r, checkout, selectOrders, OperationRelationship.EXTERNAL);
            Thread.sleep(5);
            agent.opCallEnd(r, checkout, selectOrders, false);
            agent.opCallStart(r, checkout, payment, OperationRelationship.EXTERNAL);
            Thread.sleep(10);
            agent.opCallEnd(r, checkout, payment, true);
            boolean recorded = inServer(agent, () -> OracleApm.recordError("payment declined", new IllegalStateException("card refused by the bank")));
            agent.opRequestEnd(r, checkout, false);
            return new boolean[] { named, recorded };
        }

        /** the transaction name of {@link #expressCheckout} */
        public static final String EXPRESS = "/shop/checkout/express";
    }

    /**
     * Runs application code in the simulated server's JVM (the agent's simulated JVM bound to the thread), e.g. a
     * call of the application API {@link OracleApm} on the thread of a request.
     */
    public static boolean inServer(AgentInstance agent, BooleanSupplier code)
    {
        GlobalDefinitions.setSimulatorJVMContext(agent);
        try {
            return code.getAsBoolean();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();
        }
    }

    /**
     * A simulated inventory service on a second server, called by {@link Shop}: the servlet
     * <code>/inventory/reserve</code> updates the stock in a database (JDBC); the JMS listener
     * <code>orders.notifications</code> takes the shop's asynchronous order messages.
     */
    public static class Inventory
    {
        public final SimulatedOperation reserve;
        public final SimulatedOperation updateStock;
        public final SimulatedOperation orderListener;

        public Inventory(ISimulatedServer server)
        {
            reserve = new SimulatedOperation("/inventory/reserve", OperationGenre.SERVLET, "inventory", "inventory.war", server);
            updateStock = new SimulatedOperation("UPDATE STOCK SET RESERVED = RESERVED + ? WHERE ITEM = ?", OperationGenre.JDBC, "stockdb", "DB", null);
            orderListener = new SimulatedOperation("orders.notifications", OperationGenre.JMS, "inventory", "inventory.war", server);
        }

        /** Runs the reservation the caller's request r calls on the inventory server, with the context r carries. */
        public void reserve(AgentInstance agent, SimulatedRequest r) throws InterruptedException
        {
            agent.opRequestStart(r, reserve);
            agent.opCallStart(r, reserve, updateStock, OperationRelationship.EXTERNAL);
            Thread.sleep(3);
            agent.opCallEnd(r, reserve, updateStock, false);
            agent.opRequestEnd(r, reserve, false);
        }

        /** Takes the order message of request r, sent by an asynchronous call. */
        public void takeOrder(AgentInstance agent, SimulatedRequest r) throws InterruptedException
        {
            agent.opRequestStart(r, orderListener);
            Thread.sleep(2);
            agent.opRequestEnd(r, orderListener, false);
        }
    }
}
