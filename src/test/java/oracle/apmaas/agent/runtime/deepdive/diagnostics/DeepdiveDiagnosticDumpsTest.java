package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;

/**
 * Deepdive job 3: heap dump, class histogram and JFR dump on request, each answered with the code's status; on
 * this JVM (not named HotSpot) none is supported, on a HotSpot-named one the code takes its supported paths.
 */
public class DeepdiveDiagnosticDumpsTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();
    /**
     * Saves the static JVM type when the test is constructed, because one test overwrites it;
     * tearDown restores it so later tests see the real value.
     */
    private final DiagnosticBase.JVM_TYPE m_jvmType = DiagnosticBase._jvmType;

    @After
    public void tearDown() throws Exception
    {
        DiagnosticBase._jvmType = m_jvmType;
    }

    @Test
    public void dumpRequestsAreAnsweredWithThisJvmsSupport() throws Exception
    {
        // Skipped on a JVM whose name marks it as HotSpot; the unsupported answers below hold only
        // otherwise.
        assumeTrue("the JVM's name does not contain HotSpot", DiagnosticBase._jvmType == DiagnosticBase.JVM_TYPE.UNKNOWN);
        m_sim.queueProperties("dumps.json", "deepdive.dumpHeap", "live:true,groupLongKey:g1,heapLongKey:heap1",
                              "deepdive.dumpClassHistogram", "groupLongKey:g1,classHistogramLongKey:histo1",
                              "deepdive.dumpJFR", "groupLongKey:g1,jfrLongKey:jfr1");
        AgentInstance agent = m_sim.startAgent("dumphost");
        m_sim.waitForObservations(agent, "DeepdiveDiagnosticData", 3, 10000);
        List<String> statuses = statuses(agent);
        // Sorted because the three requests may report in any order.
        Collections.sort(statuses);
        // 5302, 5202 and 5102 are the "not supported" ids of class histogram, heap dump and JFR
        // dump.
        assertEquals("[CLASS_HISTOGRAM histo1 Err_5302, HEAP_DUMP heap1 Err_5202, JFR_DUMP jfr1 Err_5102]", statuses.toString());
    }

    @Test
    public void onAHotSpotNamedJvmTheSupportedPathsRun() throws Exception
    {
        // what the code's check gives on a VM named "Java HotSpot(TM) ..."
        DiagnosticBase._jvmType = DiagnosticBase.JVM_TYPE.SUN;
        // The type is set before the agent starts, so its support checks see SUN.
        AgentInstance agent = m_sim.startAgent("hotspothost");
        assertEquals(DiagnosticBase.DIAGNOSTIC_SUPPORT.ON, DumpHeap._heapDumpSupport);
        assertEquals(DiagnosticBase.DIAGNOSTIC_SUPPORT.ON, ClassHistogram._chSupport);
        // no Mission Control / JRockit flight recorder MBeans on JDK 9+
        assertEquals(DiagnosticBase.DIAGNOSTIC_SUPPORT.OFF, DumpJFR._status);

        set(agent, "oracle.apmaas.agent.deepdive.dumpHeap", "live:true,groupLongKey:g1,heapLongKey:heap1");
        // the same request again, or one without its keys: not taken
        set(agent, "oracle.apmaas.agent.deepdive.dumpHeap", "live:true,groupLongKey:g1,heapLongKey:heap1");
        set(agent, "oracle.apmaas.agent.deepdive.dumpHeap", "live:true,groupLongKey:g1");
        // without live: the dump call fails
        set(agent, "oracle.apmaas.agent.deepdive.dumpHeap", "groupLongKey:g1,heapLongKey:heap2");
        // attaching to itself is refused on JDK 9+ unless the JVM runs with -Djdk.attach.allowAttachSelf=true; the
        // same request again is not taken
        set(agent, "oracle.apmaas.agent.deepdive.dumpClassHistogram", "groupLongKey:g1,classHistogramLongKey:histo1");
        set(agent, "oracle.apmaas.agent.deepdive.dumpClassHistogram", "groupLongKey:g1,classHistogramLongKey:histo1");
        set(agent, "oracle.apmaas.agent.deepdive.dumpJFR", "groupLongKey:g1,jfrLongKey:jfr1");

        m_sim.waitForObservations(agent, "DeepdiveDiagnosticData", 4, 10000);
        // Only four reports arrive: the repeated requests and the one without its key send
        // nothing.
        assertEquals("[HEAP_DUMP heap1 OK_3, HEAP_DUMP heap2 Err_5201, CLASS_HISTOGRAM histo1 Err_5301, JFR_DUMP jfr1 Err_5103]", statuses(agent).toString());
        // The first report is the successful heap1 dump.
        Received heapDump = m_sim.observations(agent, "DeepdiveDiagnosticData").get(0);
        File file = new File(heapDump.json.path("filePath").asText());
        // Heap dumps are written under the install directory in dumps/<host name>.
        assertEquals(new File(m_sim.installDir, "dumps/hotspothost"), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("APM_Deepdive_HeapDump-.*\\.hprof") && file.length() > 0);
        assertTrue(heapDump.json.path("endTime").asLong() >= heapDump.json.path("startTime").asLong());
    }

    private List<String> statuses(AgentInstance agent)
    {
        List<String> statuses = new ArrayList<String>();
        for (Received r : m_sim.observations(agent, "DeepdiveDiagnosticData")) {
            assertEquals("g1", r.json.path("groupLongKey").asText());
            // The profilerLongKey field carries each dump's own key (heap1, histo1, jfr1).
            statuses.add(r.json.path("diagType").asText() + " " + r.json.path("profilerLongKey").asText() + " " + r.json.path("status").asText());
        }
        return statuses;
    }

    /** Sets the agent's property and signals its change, as a configuration update does. */
    private static void set(AgentInstance agent, String name, String value) throws Exception
    {
        agent.setPropertyValue(name, value);
        SimulatorTestSupport.inAgent(agent, () -> {
            GlobalDefinitions.signalPropertyValueChange(name);
            return null;
        });
    }
}
