/*
 * Checks the handler's state log, which is written to a file in the agent's log directory. One
 * test turns the log on through agent properties, runs a single checkout, and reduces each logged
 * line to its state name to compare the sequence against the expected order. The other test turns
 * it on through AgentStartup.properties, deletes the log directory, and waits until the agent's
 * own property reads false. It then sets the property back to true, because the switch is shared
 * by every agent in the JVM.
 */
package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertTrue;
import static oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport.inAgent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: the handler state log. With oracle.apmaas.agent.handler.dumpStates=true, AgentStates.log in the agent's log
 * directory gets one line per state transition of the handler.
 */
public class HandlerStatesLogTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void stateTransitionsAreLogged() throws Exception
    {
        // Put in place before startAgent, so the agent starts with the log on.
        m_sim.agentProperties.put("oracle.apmaas.agent.handler.dumpStates", "true");
        AgentInstance agent = m_sim.startAgent("stateshost");
        new SimulatorHost.Shop(SimulatorTestSupport.server("stateshost")).checkout(agent, true);

        File log = new File(agent.getLogDirectory(), "AgentStates.log");
        // The wait ends on InEndReqType because that is the last transition expected for the
        // request. read returns an empty string until the file exists.
        SimulatorTestSupport.waitUntil("the end of the request's states", 10000, () -> read(log).contains(".InEndReqType "));
        // the request's transitions, in order: start of a global request, two calls, end of its request type
        String states = read(log).replaceAll("(?m)^ *\\d+ \\d+ \\w+\\.(\\w+) .*$", "$1").replace('\n', ' ');
        // The group with {2} expects the outbound sequence once for each of the two calls. The
        // leading and trailing .* allow transitions from other requests around it.
        assertTrue(states, states.matches(".*InStartID InStartReadPropagation InStartNewGlobalStart InStartDone"
                                          + "( OutStart\\w+ OutStartID OutStartPropagateBuild OutEndPropagationGet OutEndNode OutEndLink){2}"
                                          + " InEnd InEndReqTypeRoot InEndReqType .*"));
        // Checks that the InStartDone line names the request and shows ids of four word characters
        // each.
        assertTrue(read(log).matches("(?s).*InStartDone +I=/shop/checkout\\.SERVLET:\\w{4} +P=\\w{4}-\\w{4}-0000- from svrId:\\w{4}.*"));
    }

    @Test
    public void missingLogDirectorySwitchesTheStateLogOff() throws Exception
    {
        // The install directory has to exist before AgentStartup.properties can be written into
        // it, ahead of startAgent.
        m_sim.installDir.mkdirs();
        Files.write(new File(m_sim.installDir, "AgentStartup.properties").toPath(),
                    "oracle.apmaas.agent.handler.dumpStates=true\n".getBytes(StandardCharsets.ISO_8859_1));
        AgentInstance agent = m_sim.startAgent("nologhost");
        // The log directory is removed after start, so the handler finds it missing when the
        // checkout below runs.
        FileUtils.deleteDirectory(new File(agent.getLogDirectory()));
        new SimulatorHost.Shop(SimulatorTestSupport.server("nologhost")).checkout(agent, false);
        // Polls the agent's own property until it reads false; the default of false also counts if
        // the property has been removed.
        SimulatorTestSupport.waitUntil("the state log switched off", 5000,
            () -> !callInAgent(agent, () -> GlobalDefinitions.getBoolean("oracle.apmaas.agent.handler.dumpStates", false)));
        // on again for the other test of this JVM (the handler's switch is JVM-wide)
        callInAgent(agent, () -> {
            // Puts the switch back on through the configuration manager, inside the agent.
            SingletonManager.getConfigurationManager().addProperty("oracle.apmaas.agent.handler.dumpStates", "true");
            return true;
        });
    }

    /**
     * Wraps inAgent so that callers need no try block; any checked exception is rethrown as
     * IllegalStateException with the cause kept.
     */
    private static boolean callInAgent(AgentInstance agent, java.util.concurrent.Callable<Boolean> work)
    {
        try {
            return inAgent(agent, work);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File f)
    {
        try {
            // Returns an empty string when the file is missing or cannot be read, so waitUntil
            // keeps polling instead of failing.
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
