// Stand-in for the test-apps simulator's launcher: one run of a simulated server against the APM service stand-in.
package oracle.apmaas.testapps.simulator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.apmaas.agent.api.OracleApm;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.testapps.service.ApmServiceStandIn;

/**
 * <code>SimulatorMain [requests]</code> (default 10): starts the APM service stand-in, starts the agent of the
 * simulated server <code>simhost1</code> (tenant <code>simtenant</code>) reporting to it, runs the requests of
 * {@link SimulatorHost.Shop} (every fourth one ends in fault), waits one metric reporting interval, shuts the agent
 * down and stops the stand-in. The agent's folders are under <code>oracle.apmaas.agent.installDir</code> (default
 * <code>apmagent</code> in the working directory); the stand-in's settings are described in {@link ApmServiceStandIn}.
 * The metric reporting interval is <code>oracle.apmaas.agent.metric.reporting.interval</code> (default 10000 ms).
 * <code>sim.slow</code> (ms, default 0) makes each request's payment call take that much longer.
 * <code>sim.uploadRoots=2</code> gives simhost1's agent two upload roots, both the stand-in's.
 * <code>sim.servers=2</code> also starts the agent of <code>simhost2</code>, whose {@link SimulatorHost.Inventory} each
 * checkout calls (synchronously and asynchronously), the last two checkouts being synthetic (dyed) requests; then one
 * more checkout whose application calls {@link OracleApm} (<code>setTxName</code>, <code>recordError</code>), and the
 * same calls outside a request.
 */
public class SimulatorMain
{
    public static void main(String[] args) throws Exception
    {
        int requests = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        long interval = Long.getLong("oracle.apmaas.agent.metric.reporting.interval", 10000L);
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("oracle.apmaas.agent.metric.reporting.interval", String.valueOf(interval));
        props.put("oracle.apmaas.agent.uploadInterval", "2000");
        props.put("oracle.apmaas.agent.MCAccessRateSeconds", "5");

        ApmServiceStandIn service = new ApmServiceStandIn().start();
        try {
            SimulatedServer server = new SimulatedServer("simhost1", "simtenant", "WebLogic", "Oracle");
            service.print("Starting the agent of simulated server " + server);
            // -Dsim.uploadRoots=2: the stand-in under two upload roots (127.0.0.1 and localhost), a failed call re-picks the root
            String uploadRoot = service.getUploadRoot();
            if (Integer.getInteger("sim.uploadRoots", 1) > 1) {
                uploadRoot += "," + uploadRoot.replace("127.0.0.1", "localhost");
            }
            AgentInstance agent = SimulatorHost.startAgent(server, uploadRoot, service.getRegistrationKey(), props);
            service.print("Agent of " + server + " started: " + agent.isInitialized() + ", logs in " + agent.getLogDirectory());
            SimulatorHost.Shop shop = new SimulatorHost.Shop(server);
            shop.paymentDelay = Long.getLong("sim.slow", 0L);
            // -Dsim.servers=2: the checkout also calls the inventory service of a second server, simhost2
            AgentInstance inventoryAgent = null;
            SimulatorHost.Inventory inventory = null;
            if (Integer.getInteger("sim.servers", 1) > 1) {
                SimulatedServer server2 = new SimulatedServer("simhost2", "simtenant", "WebLogic", "Oracle");
                service.print("Starting the agent of simulated server " + server2);
                inventoryAgent = SimulatorHost.startAgent(server2, service.getUploadRoot(), service.getRegistrationKey(), props);
                service.print("Agent of " + server2 + " started: " + inventoryAgent.isInitialized() + ", logs in " + inventoryAgent.getLogDirectory());
                inventory = new SimulatorHost.Inventory(server2);
            }
            int faults = 0;
            for (int i = 1; i <= requests; i++) {
                boolean fault = i % 4 == 0;
                faults += fault ? 1 : 0;
                if (inventoryAgent == null) {
                    shop.checkout(agent, fault);
                } else {
                    shop.checkout(agent, inventory, inventoryAgent, fault, i > requests - 2);
                }
            }
            if (inventoryAgent != null) {
                service.print("Ran " + requests + " request(s) of " + shop.checkout + " each calling " + inventory.reserve + " (synchronous) and "
                              + inventory.orderListener + " (asynchronous) of simhost2, the last 2 synthetic (dyed)");
                boolean[] api = shop.expressCheckout(agent);
                service.print("Ran 1 more request of " + shop.checkout + " whose application called OracleApm.setTxName(\"" + SimulatorHost.Shop.EXPRESS
                              + "\") -> " + api[0] + " and OracleApm.recordError(\"payment declined\", exception) -> " + api[1]);
                service.print("Outside a request: OracleApm.setTxName(\"none\") -> " + SimulatorHost.inServer(agent, () -> OracleApm.setTxName("none"))
                              + ", OracleApm.recordError(\"none\") -> " + SimulatorHost.inServer(agent, () -> OracleApm.recordError("none")));
            }
            service.print("Ran " + requests + " request(s) of " + shop.checkout + ", " + faults + " ending in fault; waiting " + interval + " ms");
            Thread.sleep(interval);
            service.print("Shutting down the agent of " + server);
            SimulatorHost.shutdownAgent(agent);
            service.print("Agent of " + server + " shut down; expected above: request type and links completedCount=" + requests
                          + ", faultCount=" + faults + " for the request type and the payment link");
            if (inventoryAgent != null) {
                service.print("Shutting down the agent of simhost2");
                SimulatorHost.shutdownAgent(inventoryAgent);
                service.print("Agent of simhost2 shut down; expected above: request type " + SimulatorHost.Shop.EXPRESS
                              + " completedCount=1, faultCount=1; simhost2's request types " + inventory.reserve.getOperationName() + " and "
                              + inventory.orderListener.getOperationName() + " completedCount=" + requests + ", called from simhost1's "
                              + shop.checkout.getOperationName() + "; SYNTHETIC instances of the 2 dyed requests on both servers");
            }
            service.printSummary();
        } finally {
            service.stop();
        }
    }
}
