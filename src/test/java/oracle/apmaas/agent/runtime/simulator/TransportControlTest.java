package oracle.apmaas.agent.runtime.simulator;

import static oracle.apmaas.agent.runtime.simulator.LocalConfigurationTest.log;
import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.inAgent;
import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.CircuitBreaker;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.transport.AgentSender;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.AgentPropertyState;
import oracle.apmaas.testapps.service.ApmServiceStandIn;

/**
 * Job: transport control. Repeated HTTP errors put the agent into back-off, a success ends it. Then the rules:
 * back-off growth and reset, the halt grace period kept in the identity file, the sender queue's limits, and the
 * choice of another upload root after a failure.
 */
public class TransportControlTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Before
    public void setUp() throws Exception
    {
        GlobalDefinitions.isBackoff = false;
    }

    @After
    public void tearDown() throws Exception
    {
        GlobalDefinitions.isBackoff = false;
    }

    @Test
    public void httpErrorsBackOffUntilASuccess() throws Exception
    {
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.threshold", "3");
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.periodSec", "1");
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.maxPeriodSec", "4");
        AgentInstance agent = m_sim.startAgent("backoffhost");
        File status = httpStatus(m_sim.service, 503);
        waitUntil("back-off after repeated errors", 10000, () -> send(agent, "lost") && log(agent).contains("Backing off."));
        assertTrue(GlobalDefinitions.isBackoff);

        Files.delete(status.toPath());
        waitUntil("a success ends the back-off", 15000, () -> send(agent, "after") && !GlobalDefinitions.isBackoff);
        assertTrue(log(agent).contains("Received non-error response. No longer backing off."));
        waitUntil("uploads taken again", 5000, () -> received(m_sim.service, "after"));
    }

    @Test
    public void backOffGrowsToItsMaximumAndResetsOnSuccess() throws Exception
    {
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.threshold", "3");
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.periodSec", "10");
        m_sim.agentProperties.put("oracle.apmaas.agent.backoff.maxPeriodSec", "40");
        AgentInstance agent = startQuietAgent("growthhost");
        inAgent(agent, () -> {
            CircuitBreaker cb = SingletonManager.getBackoffManager();
            cb.checkStatus(503);
            cb.checkStatus(503);
            assertFalse("below the threshold", cb.isBackoff());
            for (int i = 0; i < 4; i++) {
                cb.checkStatus(503);
            }
            assertTrue(cb.isBackoff());
            cb.checkStatus(200);
            assertFalse("a success ends it", cb.isBackoff());
            cb.checkStatus(500);
            assertFalse("error count reset", cb.isBackoff());
            cb.checkStatus(429);
            assertTrue("a 429 backs off at once", cb.isBackoff());
            return null;
        });
        List<String> waits = new ArrayList<String>();
        for (Matcher m = Pattern.compile("Backing off\\.  Will retry in (\\d+) seconds").matcher(
                 new String(Files.readAllBytes(new File(agent.getLogDirectory(), "Agent.log").toPath()), StandardCharsets.UTF_8)); m.find();) {
            waits.add(m.group(1));
        }
        assertEquals(Arrays.asList("10", "20", "40", "40", "10"), waits);
    }

    @Test
    public void haltCodeStartsGracePeriodKeptInIdentityFile() throws Exception
    {
        AgentInstance agent = startQuietAgent("halthost");
        File identity = new File(m_sim.installDir, "config/halthost/AgentIdentity.properties");
        inAgent(agent, () -> {
            SingletonManager.getBackoffManager().checkStatus(401);
            assertTrue(agentStatus(identity).startsWith("err_ts:"));
            CircuitBreaker restarted = new CircuitBreaker(SingletonManager.getInstanceCache(), SingletonManager.getContainerInfo());
            assertTrue("restarted within the grace period: backing off", restarted.isBackoff());
            restarted.checkStatus(200);
            assertNull("a success clears it", agentStatus(identity));

            agent.setPropertyValue("oracle.apmaas.agent.backoff.halt.gracePeriodInMinute", "0");
            CircuitBreaker noGrace = new CircuitBreaker(SingletonManager.getInstanceCache(), SingletonManager.getContainerInfo());
            noGrace.checkStatus(401);
            Thread.sleep(5);
            noGrace.checkStatus(401);
            assertEquals("halted", agentStatus(identity));
            assertTrue(noGrace.isBackoff());
            assertTrue("halted for good", new CircuitBreaker(SingletonManager.getInstanceCache(), SingletonManager.getContainerInfo()).isBackoff());
            return null;
        });
    }

    @Test
    public void failedPropertyUpdateKeepsTheManagedEntityId() throws Exception
    {
        AgentInstance agent = startQuietAgent("updatehost");
        httpStatus(m_sim.service, 503);
        inAgent(agent, () -> {
            AgentSender sender = SingletonManager.getSender();
            String meId = sender.getManagedEntityProvider().getMEId();
            assertTrue(meId != null && !meId.isEmpty());
            assertNull("the update failed", sender.recoverMeIdAndUpdateEntityProperties());
            assertEquals(meId, sender.getManagedEntityProvider().getMEId());
            return null;
        });
    }

    @Test
    public void queueDropsInstancesPastSoftLimitAndAllPastHardLimit() throws Exception
    {
        m_sim.agentProperties.put("oracle.apmaas.agent.senderQueue.softLimit", "3");
        m_sim.agentProperties.put("oracle.apmaas.agent.senderQueue.hardLimit", "5");
        AgentInstance agent = startQuietAgent("queuehost");
        String queued = inAgent(agent, () -> {
            AgentSender sender = SingletonManager.getSender();
            while (sender.poll() != null) {
                // start from an empty queue
            }
            IObservation instance = () -> ObservationTypeEnum.Instance;
            IObservation other = new AgentPropertyState("other");
            for (IObservation o : Arrays.asList(instance, instance, instance, instance, instance, other, other, other, instance)) {
                sender.add(o);
            }
            StringBuilder sb = new StringBuilder();
            for (IObservation o; (o = sender.poll()) != null;) {
                sb.append(o == instance ? 'I' : 'o');
            }
            return sb.toString();
        });
        assertEquals("IIIIoo", queued);
    }

    @Test
    public void failedUploadPicksTheOtherRoot() throws Exception
    {
        ApmServiceStandIn second = new ApmServiceStandIn(0, m_tmp.newFolder("second"), m_sim.service.getRegistrationKey()).start();
        try {
            AgentInstance agent = m_sim.startAgent("roothost", m_sim.service.getUploadRoot() + "," + second.getUploadRoot());
            // the root the discovery went to fails, the uploads go to the other one
            boolean firstUsed = !m_sim.observations(agent, "AgentInfo").isEmpty();
            httpStatus(firstUsed ? m_sim.service : second, 503);
            ApmServiceStandIn other = firstUsed ? second : m_sim.service;
            waitUntil("upload taken by the other root", 10000, () -> send(agent, "moved") && received(other, "moved"));
            assertTrue(log(agent).contains("Switch URL on failure [service=DataReceiver.storage_storage]"));
        } finally {
            second.stop();
        }
    }

    /** An agent that uploads nothing after its start (so that nothing but the test feeds its circuit breaker). */
    private AgentInstance startQuietAgent(String hostName)
    {
        m_sim.agentProperties.put("oracle.apmaas.agent.uploadInterval", "600000");
        m_sim.agentProperties.put("oracle.apmaas.agent.metric.reporting.interval", "600000");
        return m_sim.startAgent(hostName);
    }

    private static File httpStatus(ApmServiceStandIn service, int status) throws Exception
    {
        File file = new File(service.getNotificationDirectory().getParentFile(), "http-status");
        Files.write(file.toPath(), String.valueOf(status).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Queues an AgentPropertyState observation of the given name with the agent's sender; true. */
    private static boolean send(AgentInstance agent, String name)
    {
        try {
            return inAgent(agent, () -> {
                SingletonManager.getSender().add(new AgentPropertyState(name));
                return true;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean received(ApmServiceStandIn service, String name)
    {
        for (ApmServiceStandIn.Received r : service.getObservations("AgentPropertyState")) {
            if (name.equals(r.json.path("name").asText())) {
                return true;
            }
        }
        return false;
    }

    private static String agentStatus(File identity) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(identity)) {
            props.load(in);
        }
        return props.getProperty("oracle.apmaas.agent.identity.status");
    }
}
