package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.rules.ExternalResource;

import oracle.apmaas.testapps.service.ApmServiceStandIn;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatedServer;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Shared setup of the tests that run simulated servers' agents against the APM service stand-in: the stand-in on a
 * free port, the agents' install directory in a given (temporary) folder, short intervals, and waiting for uploads.
 * Agents keep JVM-wide state, so each test class runs in a JVM of its own (see the surefire configuration).
 */
public class SimulatorTestSupport extends ExternalResource
{
    public static final String TENANT = "testtenant";

    public final ApmServiceStandIn service;
    public final File installDir;
    /** properties set on each agent started next (the defaults: install dir, short intervals); may be changed */
    public final Map<String, String> agentProperties = new LinkedHashMap<String, String>();
    /**
     * Agents started and not yet shut down. shutdown removes an agent, so each agent is shut down
     * once.
     */
    private final List<AgentInstance> m_agents = new ArrayList<AgentInstance>();
    /**
     * Only the folder made by the no-argument constructor is deleted after the test. A folder
     * passed in by the caller is left in place.
     */
    private final boolean m_ownDir;

    /**
     * As a JUnit rule: starts the stand-in with a new temporary folder; after the test, shuts the agents down, stops
     * the stand-in and deletes the folder.
     */
    public SimulatorTestSupport()
    {
        // this(...) must be the first statement, so tempDir wraps the IOException as unchecked.
        this(tempDir(), true);
    }

    private static File tempDir()
    {
        try {
            return Files.createTempDirectory("apmsim").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the stand-in on a free port; its folder is dir/standin, the agents' install directory dir/apmagent.
     */
    public SimulatorTestSupport(File dir) throws IOException
    {
        this(dir, false);
    }

    private SimulatorTestSupport(File dir, boolean ownDir)
    {
        m_ownDir = ownDir;
        installDir = new File(dir, "apmagent");
        try {
            service = new ApmServiceStandIn(0, new File(dir, "standin"), ApmServiceStandIn.DEFAULT_REGISTRATION_KEY).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        agentProperties.put("oracle.apmaas.agent.installDir", installDir.getPath());
        // Short intervals: metrics every 2 s, uploads every 500 ms, sample inspection every 1 s
        // and a sample lifespan of 2 s. The tests' 5–10 s waits rely on these.
        agentProperties.put("oracle.apmaas.agent.metric.reporting.interval", "2000");
        agentProperties.put("oracle.apmaas.agent.uploadInterval", "500");
        agentProperties.put("oracle.apmaas.agent.MCAccessRateSeconds", "1");
        agentProperties.put("oracle.apmaas.agent.sample.inspection.interval", "1000");
        agentProperties.put("oracle.apmaas.agent.sample.lifespan", "2000");
    }

    /** Creates and starts the agent of a simulated WebLogic server of the tenant {@link #TENANT}. */
    public AgentInstance startAgent(String hostName)
    {
        AgentInstance agent = SimulatorHost.startAgent(server(hostName), service.getUploadRoot(), service.getRegistrationKey(), agentProperties);
        m_agents.add(agent);
        return agent;
    }

    /** As {@link #startAgent(String)}, with other upload roots (a comma-separated list). */
    public AgentInstance startAgent(String hostName, String uploadRoots)
    {
        AgentInstance agent = SimulatorHost.startAgent(server(hostName), uploadRoots, service.getRegistrationKey(), agentProperties);
        m_agents.add(agent);
        return agent;
    }

    public static SimulatedServer server(String hostName)
    {
        return new SimulatedServer(hostName, TENANT, "WebLogic", "Oracle");
    }

    /** Shuts the agent down through the agent runtime's shutdown (final flush of metrics, instances, uploads). */
    public void shutdown(AgentInstance agent) throws InterruptedException
    {
        // remove returns false for an agent not started here or already shut down, which makes a
        // second call a no-op.
        if (m_agents.remove(agent)) {
            SimulatorHost.shutdownAgent(agent);
        }
    }

    /** Shuts down the agents still running and stops the stand-in. */
    public void close() throws InterruptedException
    {
        // Iterate over a copy, because shutdown removes agents from m_agents while the loop runs.
        for (AgentInstance agent : new ArrayList<AgentInstance>(m_agents)) {
            shutdown(agent);
        }
        service.stop();
    }

    @Override
    protected void after()
    {
        try {
            close();
        } catch (InterruptedException e) {
            // Keep the interrupt flag. The folder below is still deleted.
            Thread.currentThread().interrupt();
        }
        if (m_ownDir) {
            // The parent of installDir is the folder given at construction, so this removes both
            // apmagent and standin.
            FileUtils.deleteQuietly(installDir.getParentFile());
        }
    }

    /** @return the hex agent id of the agent, as in the uploads' agentId */
    public static String agentId(AgentInstance agent)
    {
        return agent.getAgentIdentityKey().asString();
    }

    /** Runs the work on this thread bound to the agent's simulated JVM (its properties and singletons). */
    public static <T> T inAgent(AgentInstance agent, java.util.concurrent.Callable<T> work) throws Exception
    {
        oracle.apmaas.agent.instrumentation.GlobalDefinitions.setSimulatorJVMContext(agent);
        // The finally clause unbinds the thread even when the work throws.
        try {
            return work.call();
        } finally {
            oracle.apmaas.agent.instrumentation.GlobalDefinitions.removeSimulatorJVMContext();
        }
    }

    /**
     * Queues at the stand-in, as the agents' next message, a Properties configuration of the given name/value
     * pairs (names with or without the <code>oracle.apmaas.agent.</code> prefix), as the file fileName (.json).
     */
    public void queueProperties(String fileName, String... nameValues) throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode notification = mapper.createObjectNode();
        notification.put("type", "Configuration");
        ObjectNode configuration = notification.putObject("configuration");
        configuration.put("type", "Properties");
        ArrayNode properties = configuration.putArray("properties");
        // Arguments are taken as name/value pairs. A trailing name without a value is ignored, so
        // three arguments give one property.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            ObjectNode property = properties.addObject();
            property.put("name", nameValues[i]);
            property.put("value", nameValues[i + 1]);
        }
        // Written under a .tmp name and then renamed, so the file appears under its real name only
        // once complete.
        File tmp = new File(service.getNotificationDirectory(), fileName + ".tmp");
        mapper.writeValue(tmp, notification);
        if (!tmp.renameTo(new File(service.getNotificationDirectory(), fileName))) {
            throw new IOException("Cannot queue " + fileName);
        }
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before the deadline, so one that already holds never fails. A
        // timeout can overrun by up to one 100 ms sleep plus one evaluation of the condition.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out after " + timeoutMs + " ms waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits until at least count observations of the type were received from the agent, and returns them. */
    public List<Received> waitForObservations(AgentInstance agent, String type, int count, long timeoutMs) throws InterruptedException
    {
        waitUntil(count + " " + type, timeoutMs, () -> observations(agent, type).size() >= count);
        // Read again after the wait, so the list holds at least count observations and possibly
        // more.
        return observations(agent, type);
    }

    /** @return the observations of the type received from the agent */
    public List<Received> observations(AgentInstance agent, String type)
    {
        String id = agentId(agent);
        List<Received> list = new ArrayList<Received>();
        for (Received r : service.getObservations(type)) {
            if (id.equals(r.agentId)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * @return the metrics of the metric sets of the type (e.g. "RequestTypeMetricSet") received from the agent
     */
    public List<JsonNode> metrics(AgentInstance agent, String setType)
    {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (Received r : observations(agent, setType)) {
            // A set without metricSet yields no metrics.
            for (JsonNode m : r.json.path("metricSet")) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * @return the field summed over the metrics of the set type whose fields match the given name/value pairs
     */
    public long sum(AgentInstance agent, String setType, String field, String... match)
    {
        long sum = 0;
        for (JsonNode m : metrics(agent, setType)) {
            boolean matches = true;
            // Every name/value pair must match, and a trailing name is ignored. With no pairs, all
            // metrics are summed. For example, ("calleeOperationId", x) adds the field of each
            // metric whose calleeOperationId is x. A missing field adds 0.
            for (int i = 0; i + 1 < match.length; i += 2) {
                matches &= match[i + 1].equals(m.path(match[i]).asText());
            }
            sum += matches ? m.path(field).asLong() : 0;
        }
        return sum;
    }

    /** @return the version key (the id metrics and instances use) of the OperationInfo received with that name */
    public String operationId(AgentInstance agent, String name)
    {
        // Returns the version key of the first match, or null if no such OperationInfo has been
        // received yet. Callers wait for OperationInfo first.
        for (Received r : observations(agent, "OperationInfo")) {
            if (name.equals(r.json.path("name").asText())) {
                return r.json.path("versionKey").asText();
            }
        }
        return null;
    }
}
