package oracle.apmaas.agent.runtime.instances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.simulator.SimulatorTestSupport;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.instance.SamplingReasonEnum;

/**
 * The sampling of a request type's instances: the faulty ones are sent at once, at most two and only those distinct
 * by their link and fault counts; at the end of the sample's lifespan the slowest, the fastest and the one nearest
 * to the average of the others are sent, and the sample takes no more instances.
 */
public class RequestSamplingTest
{
    /**
     * Every instance starts here, so its end time is START plus its response time; the slowest
     * ends at 1100.
     */
    private static final long START = 1000;

    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Before
    public void setUp() throws Exception
    {
        // the sample sends through the agent's singletons: run in its simulated JVM
        GlobalDefinitions.setSimulatorJVMContext(m_sim.startAgent("samplinghost"));
    }

    @After
    public void tearDown() throws Exception
    {
        GlobalDefinitions.removeSimulatorJVMContext();
    }

    /** @return a completed instance of the request type that took responseTime ms, with links calls and faults faults */
    private static AgentInstanceSample instance(long responseTime, int links, int faults)
    {
        AgentInstanceSample instance = new AgentInstanceSample();
        AgentOperationInvocation root = new AgentOperationInvocation();
        root.setOperationId(ObjectId.getObjectId("/sampled"));
        root.setLinkStartTime(START);
        root.setLinkEndTime(START + responseTime);
        // The root is a fault exactly when the instance has at least one fault.
        root.setIsFault(faults > 0);
        instance.setRootInvocation(root);
        instance.setRequestTypeId(ObjectId.getObjectId("/sampled"));
        for (int i = 0; i < links; i++) {
            instance.incrementLinkCount();
        }
        for (int i = 0; i < faults; i++) {
            instance.addFault(true);
        }
        return instance;
    }

    @Test
    public void keepsSlowestFastestAverageAndDistinctFaulty()
    {
        RequestSample sample = new RequestSample();
        AgentInstanceSample slow = instance(100, 2, 0);
        AgentInstanceSample fast = instance(10, 2, 0);
        // 40 lies 3 from the average of 43 and 45 only 2, so near is not the one sent.
        AgentInstanceSample near = instance(40, 2, 0);
        AgentInstanceSample quick = instance(20, 2, 0);
        AgentInstanceSample average = instance(45, 2, 0); // the average of the five is 43
        AgentInstanceSample faulty = instance(30, 2, 1);
        // Same link and fault counts as faulty (2 and 1); only the response time differs.
        AgentInstanceSample sameFaulty = instance(35, 2, 1);
        AgentInstanceSample otherFaulty = instance(30, 1, 2);
        // Distinct counts (3 links, 1 fault), but it comes after two faulty ones were already
        // sent.
        AgentInstanceSample thirdFaulty = instance(30, 3, 1);
        // The order matters: slow comes first, and faulty precedes sameFaulty, so the first of the
        // matching pair is the one sent.
        AgentInstanceSample[] all = { slow, faulty, fast, sameFaulty, near, otherFaulty, quick, thirdFaulty, average };
        for (AgentInstanceSample i : all) {
            // The open sample takes every instance, including the faulty ones it does not send.
            assertTrue(sample.update(i));
        }
        assertEquals(SamplingReasonEnum.FAULT, faulty.getSampleReason());
        assertEquals(SamplingReasonEnum.FAULT, otherFaulty.getSampleReason());
        assertNotEquals("not distinct", SamplingReasonEnum.FAULT, sameFaulty.getSampleReason());
        assertNotEquals("two at most", SamplingReasonEnum.FAULT, thirdFaulty.getSampleReason());

        // The end of slow, the first instance taken; with a 1000 ms lifespan the sample reports at
        // 2100, not at 2099.
        long firstEnd = START + 100;
        assertFalse("kept until the end of the lifespan", sample.inspectAndReport(firstEnd + 999, 1000, false));
        assertFalse(slow.sent() || fast.sent() || average.sent());
        assertTrue(sample.inspectAndReport(firstEnd + 1000, 1000, false));
        assertEquals(SamplingReasonEnum.MAX_TIME, slow.getSampleReason());
        assertEquals(SamplingReasonEnum.MIN_TIME, fast.getSampleReason());
        assertEquals(SamplingReasonEnum.NORMAL, average.getSampleReason());
        assertTrue(slow.sent() && fast.sent() && average.sent());
        assertFalse(near.sent() || quick.sent());
        assertFalse("a reported sample takes no more instances", sample.update(instance(50, 2, 0)));
    }

    /** The fields captured on a reported instance's root are sent as JSON text, quotes and backslashes escaped. */
    @Test
    public void capturedFieldsSentAsJson() throws Exception
    {
        RequestSample sample = new RequestSample();
        AgentInstanceSample reported = instance(10, 1, 0);
        Map<String, String> group = new LinkedHashMap<String, String>();
        // A value with double quotes, an apostrophe and a backslash, which the JSON text must
        // escape to read back unchanged.
        group.put("query", "name=\"O'Brien\" dir=C:\\shop");
        Map<String, Map<String, String>> fields = new LinkedHashMap<String, Map<String, String>>();
        fields.put("http", group);
        AgentOperationInvocation root = (AgentOperationInvocation) reported.getRootInvocation();
        root.setTempFieldsJson(fields);
        assertTrue(sample.update(reported));
        // With the last argument true it reports at START, before the instance's own end at 1010
        // and before the lifespan has passed.
        assertTrue(sample.inspectAndReport(START, 1000, true));
        assertEquals("name=\"O'Brien\" dir=C:\\shop", new ObjectMapper().readTree(root.getFieldsJson()).path("http").path("query").asText());
    }

    /** A copy of an instance has its own copy of the root invocation, and the same times. */
    @Test
    public void cloneCopiesRootAndTimes() throws Exception
    {
        AgentInstanceSample original = instance(40, 2, 0);
        original.addAppserverTime(30);
        original.addDatabaseTime(10);
        AgentInstanceSample copy = (AgentInstanceSample) original.clone();
        assertNotSame(original.getRootInvocation(), copy.getRootInvocation());
        assertEquals(START, copy.getRootInvocation().getLinkStartTime());
        assertEquals(30, copy.getAppserverTime());
        assertEquals(10, copy.getDatabaseTime());
    }
}
