// Stand-in for the test-apps simulator's launcher: one run of a simulated server against the APM service stand-in.
package oracle.apmaas.testapps.simulator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.testapps.service.ApmServiceStandIn;

/**
 * <code>SimulatorMain [requests]</code> (default 10): starts the APM service stand-in, starts the agent of the
 * simulated server <code>simhost1</code> (tenant <code>simtenant</code>) reporting to it, runs the requests of
 * {@link SimulatorHost.Shop} (every fourth one ends in fault), waits one metric reporting interval, shuts the agent
 * down and stops the stand-in. The agent's folders are under <code>oracle.apmaas.agent.installDir</code> (default
 * <code>apmagent</code> in the working directory); the stand-in's settings are described in {@link ApmServiceStandIn}.
 * The metric reporting interval is <code>oracle.apmaas.agent.metric.reporting.interval</code> (default 10000 ms).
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
            AgentInstance agent = SimulatorHost.startAgent(server, service.getUploadRoot(), service.getRegistrationKey(), props);
            service.print("Agent of " + server + " started: " + agent.isInitialized() + ", logs in " + agent.getLogDirectory());
            SimulatorHost.Shop shop = new SimulatorHost.Shop(server);
            int faults = 0;
            for (int i = 1; i <= requests; i++) {
                boolean fault = i % 4 == 0;
                faults += fault ? 1 : 0;
                shop.checkout(agent, fault);
            }
            service.print("Ran " + requests + " request(s) of " + shop.checkout + ", " + faults + " ending in fault; waiting " + interval + " ms");
            Thread.sleep(interval);
            service.print("Shutting down the agent of " + server);
            SimulatorHost.shutdownAgent(agent);
            service.print("Agent of " + server + " shut down; expected above: request type and links completedCount=" + requests
                          + ", faultCount=" + faults + " for the request type and the payment link");
            service.printSummary();
        } finally {
            service.stop();
        }
    }
}
