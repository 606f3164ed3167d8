/*
 * Exercises the deepdive profiler through a simulated agent. The tests set its input or switch
 * properties, signal the change, then inspect the profiler singleton and the
 * DeepdiveDiagnosticData observations the agent sends. One test profiles a slow checkout for 3 s
 * and decodes the compressed chunks as TAG:value lines grouped into thread samples. The others
 * check which inputs are scheduled, refused or reported with which status, and how parts of the
 * input are parsed. The profiler is fetched through SingletonManager inside the agent on every
 * call, so each assertion sees its current job.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.simulator.AgentInstance;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Deepdive job 2: the profiler on demand (<code>oracle.apmaas.agent.deepdive.profilerInput</code>), and how its
 * input is read, checked and scheduled.
 */
public class DeepdiveProfilerTest
{
    private static final String INPUT = "oracle.apmaas.agent.deepdive.profilerInput";

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void profilerRunsOnDemandWithSamplesTaggedByRequest() throws Exception
    {
        // Queued in profile.json before the agent starts: start at once, run for 3 s, with group
        // key g1 and profiler key p1.
        m_sim.queueProperties("profile.json", "deepdive.profilerInput", "startNow:true,duration:3,groupLongKey:g1,profilerLongKey:p1");
        AgentInstance agent = m_sim.startAgent("profhost");
        // OK_2 is the running status, so the checkout is sent only after it and falls inside the
        // profile.
        SimulatorTestSupport.waitUntil("profiler running", 10000, () -> statuses(agent).contains("OK_2"));
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("profhost"));
        // A 400 ms payment delay keeps the request thread busy across several samples.
        shop.paymentDelay = 400;
        shop.checkout(agent, false);

        // scheduled and running (sent by two threads, in either order), then done with the number of data chunks sent
        SimulatorTestSupport.waitUntil("profiler done", 15000, () -> statuses(agent).contains("OK_5"));
        List<String> statuses = statuses(agent);
        assertEquals(statuses.toString(), 3, statuses.size());
        // Exactly three statuses must arrive. The first two may come in either order, but done
        // (OK_5) must be last.
        assertEquals(new HashSet<String>(Arrays.asList("OK_1", "OK_2", "OK_5")), new HashSet<String>(statuses));
        assertEquals("OK_5", statuses.get(2));
        List<Received> chunks = new ArrayList<Received>();
        Received done = null;
        for (Received r : m_sim.observations(agent, "DeepdiveDiagnosticData")) {
            assertEquals("p1", r.json.path("profilerLongKey").asText());
            assertEquals("PROFILER", r.json.path("diagType").asText());
            // statusUpdate marks the final done record, and every other record is a data chunk.
            if (r.json.path("statusUpdate").asBoolean()) {
                done = r;
            } else {
                chunks.add(r);
            }
        }
        assertTrue(chunks.size() > 0);
        // The done record's chunkId equals the number of data chunks sent.
        assertEquals(chunks.size(), done.json.path("chunkId").asInt());

        // samples of this JVM's threads; those of the request thread during the request are tagged with it
        StringBuilder text = new StringBuilder();
        for (Received chunk : chunks) {
            assertEquals("JAVA_DEFLATER_BEST_SPEED", chunk.json.path("compressionAlgoUsed").asText());
            // Chunks are decompressed in arrival order and joined into one text.
            text.append(Compression.decompress(chunk.json.path("data").asText()));
        }
        Set<String> threads = new HashSet<String>();
        int samples = 0;
        int tagged = 0;
        Map<String, String> sample = new HashMap<String, String>();
        for (String line : text.toString().split("\n")) {
            // The tag ends at the first colon, so a value may itself contain colons.
            String tag = line.substring(0, line.indexOf(':'));
            // Values of one thread's sample gather in the map until END_THREAD_DATA closes the
            // sample. The map is then cleared for the next sample.
            sample.put(tag, line.substring(tag.length() + 1));
            // One TIME_STAMP line starts each sampling round.
            samples += tag.equals("TIME_STAMP") ? 1 : 0;
            if (tag.equals("END_THREAD_DATA")) {
                threads.add(sample.get("THREAD_NAME"));
                // Only samples taken during the request carry REQUEST_NAME. They must belong to
                // this test thread and the checkout request, with this test method among their
                // frames.
                if (sample.containsKey("REQUEST_NAME")) {
                    assertEquals(Thread.currentThread().getName(), sample.get("THREAD_NAME"));
                    assertEquals("/shop/checkout", sample.get("REQUEST_NAME"));
                    assertTrue(sample.get("FRAMES"), sample.get("FRAMES").contains("|" + getClass().getName() + ".profilerRunsOnDemandWithSamplesTaggedByRequest("));
                    tagged++;
                }
                sample.clear();
            }
        }
        // At least 10 rounds are expected in the 3 s profile.
        assertTrue(samples + " samples", samples >= 10);
        // Both the request thread and the profiler's own sampler thread must appear among the
        // sampled threads.
        assertTrue(threads.toString(), threads.contains(Thread.currentThread().getName()) && threads.contains("Oracle APMaaS Deepdive Profiler Sampler"));
        assertTrue(tagged + " samples tagged with the request", tagged >= 1);
        // The request's summary line ends with its fault count, errors and request name.
        assertTrue(text.toString(), text.toString().contains(";faultCount=0;errors=;requestName=/shop/checkout\n"));
    }

    @Test
    public void inputIsCheckedAndOneJobScheduledAtATime() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("schedhost");
        // The English Date.toString pattern, in which the startTime part is written here.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
        // Two minutes ahead, rounded down to a whole second because the pattern has no
        // milliseconds, so the scheduled start can equal it exactly.
        long start = (System.currentTimeMillis() / 1000 + 120) * 1000;
        set(agent, INPUT, "startTime:" + format.format(new Date(start)) + ",duration:30,groupLongKey:g1,profilerLongKey:p1");
        ProfilerInfo scheduled = profiler(agent).getProfilerInfo();
        assertEquals(ProfilerInfo.ProfilerStatus.SCHEDULED, profiler(agent).getProfilingStatus());
        assertEquals(start, scheduled.getStartTime().getTime());
        // The end is the start plus the 30 s duration.
        assertEquals(start + 30000, scheduled.getEndTime().getTime());
        assertEquals("g1", scheduled.getGroupLongKey());

        // malformed or out of bounds: refused (logged), nothing scheduled nor reported
        for (String bad : new String[] { "groupLongKey:g1,profilerLongKey:p2", "startNow:true,duration:601,groupLongKey:g1,profilerLongKey:p3",
                                         "startTime:2026-01-01 10:00,duration:30,groupLongKey:g1,profilerLongKey:p4",
                                         "startNow:true,duration:abc,groupLongKey:g1,profilerLongKey:p5" }) {
            set(agent, INPUT, bad);
            // p2 has neither startNow nor startTime, p3 asks for 601 s where 600 s is the most,
            // p4's startTime is in another form, and p5's duration is not a number. The same job
            // object remains each time.
            assertSame(bad, scheduled, profiler(agent).getProfilerInfo());
        }
        // a valid input while a job is scheduled: refused with the code's error status
        set(agent, INPUT, "startNow:true,duration:5,groupLongKey:g1,profilerLongKey:p6");
        // The job object is unchanged, and p6 is reported with Err_5000, profiler already
        // scheduled.
        assertSame(scheduled, profiler(agent).getProfilerInfo());
        // disabling the profiler drops the scheduled job; while disabled a job is refused
        set(agent, "oracle.apmaas.agent.deepdive.disableProfiler", "true");
        // Disabling drops the scheduled job.
        assertNull(profiler(agent).getProfilerInfo());
        set(agent, INPUT, "startNow:true,duration:5,groupLongKey:g1,profilerLongKey:p7");
        // The p7 request leaves the profiler idle.
        assertEquals(ProfilerInfo.ProfilerStatus.IDLE, profiler(agent).getProfilingStatus());

        SimulatorTestSupport.waitUntil("statuses", 10000, () -> statuses(agent).size() >= 4);
        List<String> keyed = new ArrayList<String>();
        for (Received r : m_sim.observations(agent, "DeepdiveDiagnosticData")) {
            keyed.add(r.json.path("profilerLongKey").asText() + ":" + r.json.path("status").asText());
        }
        // The order is p1 scheduled (OK_1), p6 refused as already scheduled, p1 dropped as
        // disabled (Err_5004), and p7 refused while disabled (Err_5004).
        assertEquals("[p1:OK_1, p6:Err_5000, p1:Err_5004, p7:Err_5004]", keyed.toString());

        // started now without a duration: the longest job, 10 minutes
        set(agent, "oracle.apmaas.agent.deepdive.disableProfiler", "false");
        set(agent, INPUT, "startNow:true,groupLongKey:g1,profilerLongKey:p8");
        ProfilerInfo now = profiler(agent).getProfilerInfo();
        // 600,000 ms is the 10-minute job.
        assertEquals(600000, now.getEndTime().getTime() - now.getStartTime().getTime());
        // enabling the enabled profiler keeps its job
        SimulatorTestSupport.inAgent(agent, () -> SingletonManager.getDeepdiveProfiler().disableProfiler(false));
        // The same job object remains after the call.
        assertSame(now, profiler(agent).getProfilerInfo());
    }

    @Test
    public void inputPartsAreReadOneByOne() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("parthost");
        // a duration that is not a number: refused by the input's handler itself
        agent.setPropertyValue(INPUT, "startNow:true,duration:5s,groupLongKey:g1,profilerLongKey:p1");
        SimulatorTestSupport.inAgent(agent, () -> {
            // The profiler's input handler is called directly rather than through a signal, so its
            // own parsing refuses the "5s" duration and nothing is scheduled.
            SingletonManager.getDeepdiveProfiler().m_scheduleProfilerDynamicProperty.updatedProperty(INPUT);
            return null;
        });
        assertNull(profiler(agent).getProfilerInfo());
        // a part without a colon is passed over
        set(agent, INPUT, "startNow:true,duration:5,groupLongKey:g1,profilerLongKey:p2,now");
        // The trailing "now" has no colon and is skipped, so the other parts still schedule p2.
        assertEquals("p2", profiler(agent).getProfilerInfo().getProfilerLongKey());
    }

    private List<String> statuses(AgentInstance agent)
    {
        List<String> statuses = new ArrayList<String>();
        for (Received r : m_sim.observations(agent, "DeepdiveDiagnosticData")) {
            // get gives null when the field is absent, and isNull covers an explicit JSON null.
            // Data chunks carry no status, so only status records are collected.
            JsonNode status = r.json.get("status");
            if (status != null && !status.isNull()) {
                statuses.add(status.asText());
            }
        }
        return statuses;
    }

    private static DeepdiveProfiler profiler(AgentInstance agent) throws Exception
    {
        // The method reference is the callable run inside the agent, and its result is returned.
        return SimulatorTestSupport.inAgent(agent, SingletonManager::getDeepdiveProfiler);
    }

    /** Sets the agent's property and signals its change, as a configuration update does. */
    private static void set(AgentInstance agent, String name, String value) throws Exception
    {
        // The value is set first, so the signalled change sees it.
        agent.setPropertyValue(name, value);
        SimulatorTestSupport.inAgent(agent, () -> {
            GlobalDefinitions.signalPropertyValueChange(name);
            return null;
        });
    }
}
