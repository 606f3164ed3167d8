package oracle.apmaas.agent.runtime.simulator;

import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.inAgent;
import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationBase;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.EntryPointSettings;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: a configuration queued at the service arrives through the message service, is applied, cached in the
 * agent's config directory, acknowledged, and wins over the local file. Then the precedence between configurations
 * from the service and local files.
 */
public class RemoteConfigurationTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();
    private File m_configDir;

    @Before
    public void setUp() throws Exception
    {
        // A short poll interval keeps the wait for the local file change below within its timeout.
        m_sim.agentProperties.put("oracle.apmaas.agent.configPollMillis", "300");
        m_configDir = new File(m_sim.installDir, "config");
        m_configDir.mkdirs();
    }

    @Test
    public void configurationFromServiceAppliedCachedAndAcknowledged() throws Exception
    {
        // The local file gives INFO at start, so the later change to FINE can only have come from
        // the service.
        write(new File(m_configDir, "Trace.json"), "{'type':'Trace','loggerSettings':[{'functionalArea':'CONFIG','traceLevel':'INFO'}]}");
        AgentInstance agent = m_sim.startAgent("remotehost");
        assertEquals(Level.INFO, Trace.getLogger(Trace.FunctionalArea.CONFIG).getLevel());

        // The message wraps the configuration in a "Configuration" envelope, as a queued service
        // message.
        write(new File(m_sim.service.getNotificationDirectory(), "001-trace.json"),
              "{'type':'Configuration','configuration':{'type':'Trace','loggerSettings':[{'functionalArea':'CONFIG','traceLevel':'FINE'}]}}");
        // the agent asks for messages after an upload
        new SimulatorHost.Shop(SimulatorTestSupport.server("remotehost")).checkout(agent, false);
        File acknowledged = new File(m_sim.service.getNotificationDirectory(), "acknowledged/001-trace.json");
        waitUntil("message acknowledged", 10000, acknowledged::isFile);
        waitUntil("configuration applied", 5000, () -> Level.FINE.equals(Trace.getLogger(Trace.FunctionalArea.CONFIG).getLevel()));
        // The copy is cached under a subdirectory named after the host.
        String cached = new String(Files.readAllBytes(new File(m_configDir, "remotehost/Trace.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(cached, cached.contains("\"traceLevel\":\"FINE\""));
        assertTrue(LocalConfigurationTest.log(agent).contains("Loaded and replacing Trace configuration from Remote"));
    }

    @Test
    public void serviceConfigurationWinsOverLocalFile() throws Exception
    {
        File local = new File(m_configDir, "EntryPoints.json");
        write(local, "{'type':'EntryPoints','disabledEntryPoints':[]}");
        AgentInstance agent = m_sim.startAgent("precedencehost");
        // The manager is fetched inside the agent and then used from the test thread.
        ConfigurationManager cm = inAgent(agent, () -> (ConfigurationManager) SingletonManager.getConfigurationManager());

        // from the service, older than the local file: applied all the same
        update(agent, "{'type':'EntryPoints','header':{'timestamp':1000},'disabledEntryPoints':['SIMULATOR']}");
        // disabled prints the list, so the expected value is its toString, "[SIMULATOR]".
        assertEquals("[SIMULATOR]", disabled(cm));

        // from the service, newer: applied and cached, so at the next start it wins over the unchanged local file
        update(agent, "{'type':'EntryPoints','disabledEntryPoints':['ALL']}");
        assertEquals("[ALL]", disabled(cm));
        // A fresh manager initialized inside the agent reads the files as a restart would.
        ConfigurationManager nextStart = inAgent(agent, () -> {
            ConfigurationManager next = new ConfigurationManager();
            next.initialize();
            return next;
        });
        // cleanup is called before the assertion, so disabled reads the settings that initialize
        // loaded.
        nextStart.cleanup();
        assertEquals("[ALL]", disabled(nextStart));

        // a newer local file replaces it (edited after the cached copy's modification time)
        long cached = new File(m_configDir, "precedencehost/EntryPoints.json").lastModified();
        // Waits at least 50 ms past the cached copy's time before writing, so the local file's
        // time is clearly later.
        waitUntil("a later time", 5000, () -> System.currentTimeMillis() > cached + 50);
        write(local, "{'type':'EntryPoints','disabledEntryPoints':['SIMULATOR']}");
        waitUntil("the changed local file applied", 5000, () -> "[SIMULATOR]".equals(disabled(cm)));
    }

    /**
     * Parses the JSON inside the agent and hands it to update, as a service message would be
     * handled.
     */
    private static void update(AgentInstance agent, String json) throws Exception
    {
        inAgent(agent, () -> {
            ((ConfigurationManager) SingletonManager.getConfigurationManager()).update(ConfigurationBase.readConfiguration(
                new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8))));
            return null;
        });
    }

    private static String disabled(ConfigurationManager cm)
    {
        // The result is the list's toString, for example "[ALL]".
        return ((EntryPointSettings) cm.getConfiguration(ConfigurationTypeEnum.EntryPoints)).getDisabledEntryPoints().toString();
    }

    /** Writes the JSON (single quotes for double quotes) as the file, at once. */
    private static void write(File file, String json) throws Exception
    {
        // The file is written under a .tmp name beside the target and moved atomically, so a poll
        // never reads a partial file.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(tmp.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
