/*
 * Checks local configuration files and the time windows of configurations. The first test writes
 * JSON files to the config directory before the agent starts. It then checks what was applied at
 * start, rewrites files one at a time, and waits on log lines or metrics for each re-read. The
 * second test feeds Properties and Trace configurations straight into the configuration manager,
 * with since and until times set relative to now. It checks values and listener calls as the
 * windows open and close. The helpers read properties inside the agent, write files with an atomic
 * move, and gather the agent's logs; RemoteConfigurationTest uses the log helper too.
 */
package oracle.apmaas.agent.runtime.simulator;

import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.inAgent;
import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.agent.runtime.config.PropertiesManager;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationBase;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: local configuration files (the agent's config directory) loaded at start and re-read when they change; a
 * malformed file is refused and the configuration in effect stays. Then the since/until windows of the Properties
 * configuration and of the Trace configuration.
 */
public class LocalConfigurationTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();
    /**
     * Set in setUp, so files can be written there before startAgent.
     */
    private File m_configDir;

    @Before
    public void setUp() throws Exception
    {
        // Short poll and reporting intervals are set before the agent starts, so the waits below
        // fit within their timeouts.
        m_sim.agentProperties.put("oracle.apmaas.agent.configPollMillis", "300");
        m_sim.agentProperties.put("oracle.apmaas.agent.metric.reporting.interval", "1000");
        m_configDir = new File(m_sim.installDir, "config");
        m_configDir.mkdirs();
    }

    @Test
    public void filesLoadedAtStartAndReReadWhenChanged() throws Exception
    {
        write("EntryPoints.json", "{'type':'EntryPoints','disabledEntryPoints':['SIMULATOR']}");
        write("Instance.json", "{'type':'Instance','instanceAbridgedThreshold':4,'instanceHaltThreshold':9}");
        write("Trace.json", "{'type':'Trace','loggerSettings':[{'functionalArea':'CONFIG','traceLevel':'FINE'}]}");
        write("Properties.json", "{'type':'Properties','properties':[{'name':'test.color','value':'blue'}]}");
        // This file is cut off mid-object, so it is not valid JSON and should be refused while the
        // others still load.
        write("Broken.json", "{'type':'Trace',");
        AgentInstance agent = m_sim.startAgent("confhost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("confhost"));

        // loaded at start (and cached beside the identity), the malformed file refused
        assertEquals(Level.FINE, Trace.getLogger(Trace.FunctionalArea.CONFIG).getLevel());
        assertEquals("blue", inAgent(agent, () -> GlobalDefinitions.getProperty("oracle.apmaas.agent.test.color")));
        // A threshold of 9 in the file reads back as 0.09, a percentage divided by 100. The delta
        // of 1e-9 absorbs floating-point error.
        assertEquals(0.09, inAgent(agent, () -> SingletonManager.getInstanceManager().haltThreshold), 1e-9);
        // The loaded file is expected to be cached in a subdirectory named after the host.
        assertTrue(new File(m_configDir, "confhost/EntryPoints.json").isFile());
        assertTrue(log(agent).contains(refused("Broken.json")));

        // the disabled simulator entry point: this request is not followed
        shop.checkout(agent, false);

        // re-read when changed: the entry point enabled again, the next request followed
        write("EntryPoints.json", "{'type':'EntryPoints','disabledEntryPoints':[]}");
        // The wait is on the log line rather than on a fixed delay, because re-reading depends on
        // the poll interval.
        waitUntil("EntryPoints re-read", 5000, () -> log(agent).contains("Loaded and replacing EntryPoints configuration"));
        shop.checkout(agent, false);
        // operationId looks names up in the OperationInfo observations, so these are awaited
        // first.
        m_sim.waitForObservations(agent, "OperationInfo", 3, 5000);
        String checkout = m_sim.operationId(agent, shop.checkout.getOperationName());
        waitUntil("metrics of the followed request", 10000,
            () -> m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout) >= 1);
        // Exactly 1, not just at least 1: the request made while the entry point was disabled must
        // not be counted.
        assertEquals(1, m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout));

        // a malformed change is refused, the entry point stays enabled
        write("EntryPoints.json", "{'type':'EntryPoints','disabledEntryPoints':");
        waitUntil("malformed file refused", 5000, () -> log(agent).contains(refused("EntryPoints.json")));
        shop.checkout(agent, false);
        // Requiring exactly 2 shows that the refused change left the entry point enabled.
        waitUntil("the request after the malformed change followed", 10000,
            () -> m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", checkout) == 2);

        // a property no longer in the changed Properties file is dropped
        write("Properties.json", "{'type':'Properties','properties':[{'name':'test.size','value':'L'}]}");
        // The file names properties without the prefix, and property() reads them with it.
        // test.color must vanish, not merely keep its old value.
        waitUntil("the dropped property removed", 5000, () -> "L".equals(property(agent, "test.size")) && property(agent, "test.color") == null);
    }

    @Test
    public void propertyWindowsSwitchOverridesOnAndOff() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("windowhost");
        // Windows are set relative to now. test.window is on from 1200 to 2400 ms later.
        // test.reversed ends before it starts, test.expired ended 1000 ms ago, and test.always has
        // no window.
        long now = System.currentTimeMillis();
        String json = "{'type':'Properties','properties':["
                      + "{'name':'test.window','value':'on','since':'" + (now + 1200) + "','until':'" + (now + 2400) + "'},"
                      + "{'name':'test.reversed','value':'x','since':'" + (now + 2000) + "','until':'" + (now + 1200) + "'},"
                      + "{'name':'test.expired','value':'x','until':'" + (now - 1000) + "'},"
                      + "{'name':'oracle.apmaas.agent.test.always','value':'yes'}]}";
        // The trace level has a since but no until, so once it opens it stays.
        String trace = "{'type':'Trace','since':'" + (now + 1200) + "','loggerSettings':[{'functionalArea':'DEEPDIVE','traceLevel':'FINEST'}]}";
        AtomicInteger signals = new AtomicInteger();
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        inAgent(agent, () -> {
            // Two kinds of listener are registered on the same property, and two change listeners
            // are registered so the test can check that each one is told.
            GlobalDefinitions.registerForValueUpdate("oracle.apmaas.agent.test.window", name -> signals.incrementAndGet());
            ConfigurationManager cm = (ConfigurationManager) SingletonManager.getConfigurationManager();
            ((PropertiesManager) cm.getPropertyManager()).registerForCommonPropertyChange("oracle.apmaas.agent.test.window", name -> first.incrementAndGet());
            ((PropertiesManager) cm.getPropertyManager()).registerForCommonPropertyChange("oracle.apmaas.agent.test.window", name -> second.incrementAndGet());
            for (String config : new String[] { json, trace }) {
                // Single quotes become double quotes before parsing. The configuration goes
                // straight to update, so no file or poll is involved.
                cm.update(ConfigurationBase.readConfiguration(new java.io.ByteArrayInputStream(config.replace('\'', '"').getBytes(StandardCharsets.UTF_8))));
            }
            return null;
        });
        // These checks run straight after update, so they rely on the 1200 ms before the window
        // opens.
        assertNotEquals("trace level before since", Level.FINEST, Trace.getLogger(Trace.FunctionalArea.DEEPDIVE).getLevel());
        assertNull("before since", property(agent, "test.window"));
        assertEquals("yes", property(agent, "test.always"));
        assertNull("until before since: ignored", property(agent, "test.reversed"));
        assertNull("until past: ignored", property(agent, "test.expired"));

        // signals must reach 1 when the window opens and 2 when it closes.
        waitUntil("the window opens", 5000, () -> "on".equals(property(agent, "test.window")) && signals.get() >= 1);
        waitUntil("each change listener told", 5000, () -> first.get() >= 1 && second.get() >= 1);
        waitUntil("trace level from since", 5000, () -> Level.FINEST.equals(Trace.getLogger(Trace.FunctionalArea.DEEPDIVE).getLevel()));
        waitUntil("the window closes", 5000, () -> property(agent, "test.window") == null && signals.get() >= 2);
        // The property without a window survives the window closing.
        assertEquals("yes", property(agent, "test.always"));
    }

    private static String property(AgentInstance agent, String name)
    {
        try {
            // Adds the prefix, so callers pass short names; unchecked wrapping lets lambdas call
            // it.
            return inAgent(agent, () -> GlobalDefinitions.getProperty("oracle.apmaas.agent." + name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String refused(String file)
    {
        // The expected log text uses the file's full path, so it must be built from m_configDir.
        return "Content from file " + new File(m_configDir, file).getPath() + " is ignored as a configuration entry.";
    }

    /** Writes the JSON (single quotes for double quotes) to the agent's root config directory. */
    private void write(String name, String json) throws Exception
    {
        // The content is written to a .tmp file and then moved atomically, so a poll never sees a
        // half-written file. REPLACE_EXISTING allows rewrites.
        File tmp = new File(m_configDir, name + ".tmp");
        Files.write(tmp.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(m_configDir, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                   java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** @return the agent's log files, all together */
    static String log(AgentInstance agent)
    {
        StringBuilder sb = new StringBuilder();
        // listFiles returns null when the directory is missing; the loop then treats it as empty.
        File[] files = new File(agent.getLogDirectory()).listFiles((d, n) -> n.endsWith(".log"));
        for (File f : files == null ? new File[0] : files) {
            try {
                sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Files are joined in the order listFiles returns them, so callers only search for text
        // and never rely on order.
        return sb.toString();
    }
}
