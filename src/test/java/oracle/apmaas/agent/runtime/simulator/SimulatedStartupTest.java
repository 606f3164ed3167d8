/*
 * Follows one simulated agent's startup: its registration with the service, the managed entity id
 * kept in AgentIdentity.properties, five core discovery types posted as discovery, and the startup
 * log lines. It then removes the meid from the identity file and has an identity factory bound to
 * the agent read and save it again. It checks the file comes back unchanged, then shuts the agent
 * down and scans Agent.log. A second test expects a custom container with an absent properties
 * file to throw ContainerNotReadyException.
 */
package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.runtime.ContainerInfoClass;
import oracle.apmaas.agent.runtime.ContainerInfoProvider;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.identity.AgentIdentityFactory;
import oracle.apmaas.common.utility.container.ContainerNotReadyException;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;

/**
 * Job 1: a simulated server's agent starts, registers with the service (registration enforced) and posts its core
 * discovery; its identity file keeps the managed entity id handed out.
 */
public class SimulatedStartupTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void startupRegistersAndPostsCoreDiscovery() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("starthost");
        assertTrue("agent initialized", agent.isInitialized());
        String agentId = SimulatorTestSupport.agentId(agent);

        // Registrations are keyed tenant/agentId and hold the managed entity id handed out.
        String meId = m_sim.service.getRegistrations().get(SimulatorTestSupport.TENANT + "/" + agentId);
        assertTrue("registered with the stand-in", meId != null);
        // The identity file lives under the install directory in config/<hostName>.
        File identityFile = new File(m_sim.installDir, "config/starthost/AgentIdentity.properties");
        Properties identity = new Properties();
        try (FileInputStream in = new FileInputStream(identityFile)) {
            identity.load(in);
        }
        assertEquals(meId, identity.getProperty("oracle.apmaas.agent.identity.meid"));
        assertEquals(SimulatorTestSupport.TENANT, identity.getProperty("oracle.apmaas.agent.identity.tenant"));

        for (String type : new String[] { "AgentInfo", "Host", "JVM", "AppServer", "ThreadPool" }) {
            // This returns once at least one observation of the type has arrived. The first one
            // must have been sent with data type discovery.
            Received r = m_sim.waitForObservations(agent, type, 1, 5000).get(0);
            assertEquals(type + " posted as discovery", "discovery", r.dataType);
        }
        Received agentInfo = m_sim.observations(agent, "AgentInfo").get(0);
        assertEquals(agentId, agentInfo.json.path("identityKey").asText());
        assertEquals("starthost", m_sim.observations(agent, "Host").get(0).json.path("hostName").asText());

        String startupLog = new String(Files.readAllBytes(new File(agent.getLogDirectory(), "AgentStartup.log").toPath()), StandardCharsets.UTF_8);
        // The startup log must name the same meid that the registration returned.
        assertTrue(startupLog.contains("Saving managed entity id to AgentIdentity.properties: " + meId));
        assertTrue(startupLog.contains("Agent startup successfully completed"));

        // an identity file without the meid entry is read and written again
        identity.remove("oracle.apmaas.agent.identity.meid");
        try (FileOutputStream out = new FileOutputStream(identityFile)) {
            identity.store(out, null);
        }
        // Binding the thread makes SingletonManager and ContainerInfoProvider resolve to this
        // agent. The null return only satisfies Callable.
        SimulatorTestSupport.inAgent(agent, () -> {
            AgentIdentityFactory factory = new AgentIdentityFactory(SingletonManager.getInstanceCache(), ContainerInfoProvider.getContainerInfo());
            factory.saveIdentity(factory.getIdentity());
            return null;
        });
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(identityFile)) {
            saved.load(in);
        }
        // The saved file must equal the stripped properties, so reading and saving neither
        // restores the meid nor changes other entries.
        assertEquals(identity, saved);

        // This shutdown also removes the agent from the rule's list, so the rule's cleanup does
        // not shut it down a second time.
        m_sim.shutdown(agent);
        String agentLog = new String(Files.readAllBytes(new File(agent.getLogDirectory(), "Agent.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(agentLog.contains("Agent is being stopped"));
        assertTrue("shutdown stopped every component", !agentLog.contains("Shutdown failed"));
    }

    @Test(expected = ContainerNotReadyException.class)
    public void customContainerNotReadyIsThrown() throws Exception
    {
        // missing.properties is never created in the new install directory.
        ContainerInfoClass.getContainerInfoInstance("custom", new File(m_sim.installDir, "missing.properties"), "starthost");
    }
}
