package oracle.apmaas.agent.runtime.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.api.OracleApm;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;
import oracle.apmaas.testapps.service.ApmServiceStandIn.Received;
import oracle.apmaas.testapps.simulator.SimulatedRequest;
import oracle.apmaas.testapps.simulator.SimulatorHost;

/**
 * Job: the application API. OracleApm.setTxName and recordError, called by application code on the thread of a
 * monitored request, rename its transaction and make it faulty with the error in the instance sent; outside a
 * request (or, for setTxName, after an outbound call) they return false.
 */
public class ApplicationApiTest
{
    @Rule
    public SimulatorTestSupport m_sim = new SimulatorTestSupport();

    @Test
    public void applicationRenamesItsTransactionAndRecordsErrors() throws Exception
    {
        AgentInstance agent = m_sim.startAgent("apihost");
        SimulatorHost.Shop shop = new SimulatorHost.Shop(SimulatorTestSupport.server("apihost"));

        // outside a request; the API's first use prints its initialization line
        PrintStream out = System.out;
        // The console is captured only around the first API call, because the initialization line
        // is expected on that first use.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            assertFalse(SimulatorHost.inServer(agent, () -> OracleApm.setTxName("/outside")));
        } finally {
            // Restored in finally, so a failing assertion cannot leave System.out pointing at the
            // buffer for later tests.
            System.setOut(out);
        }
        // With (?s), the trailing .* can cross line breaks, so output after the initialization
        // line is allowed. Passing the captured text as the message shows what was actually
        // printed when the match fails.
        assertTrue(console.toString(), console.toString().matches("(?s)Oracle APM API buildId \\S+ initialized successfully.*"));
        assertFalse(SimulatorHost.inServer(agent, () -> OracleApm.recordError("outside")));

        // renamed, with an exception recorded after a failed call
        boolean[] api = shop.expressCheckout(agent);
        // Both entries of the array that expressCheckout returns must be true for the test to
        // pass.
        assertTrue(api[0] && api[1]);
        // renamed before its calls only, with a message recorded
        SimulatedRequest r = new SimulatedRequest();
        // The second request is driven by hand on the same checkout operation, so the rename can
        // be tried both before and after an outbound call.
        agent.opRequestStart(r, shop.checkout);
        assertTrue(SimulatorHost.inServer(agent, () -> OracleApm.setTxName(SimulatorHost.Shop.EXPRESS)));
        agent.opCallStart(r, shop.checkout, shop.selectOrders, OperationRelationship.EXTERNAL);
        agent.opCallEnd(r, shop.checkout, shop.selectOrders, false);
        // After opCallStart and opCallEnd, renaming returns false, while recordError just below
        // still returns true.
        assertFalse(SimulatorHost.inServer(agent, () -> OracleApm.setTxName("/too/late")));
        assertTrue(SimulatorHost.inServer(agent, () -> OracleApm.recordError("out of stock")));
        agent.opRequestEnd(r, shop.checkout, false);

        // operationId resolves the express name from OperationInfo observations, so three of them
        // are awaited first. express can still be null, which the condition below tests.
        m_sim.waitForObservations(agent, "OperationInfo", 3, 5000);
        String express = m_sim.operationId(agent, SimulatorHost.Shop.EXPRESS);
        SimulatorTestSupport.waitUntil("the renamed request type", 10000,
            () -> express != null && m_sim.sum(agent, "RequestTypeMetricSet", "completedCount", "requestTypeStartOperationId", express) >= 2);
        // Both requests count as faults: one from its failed call, the other only from
        // recordError.
        assertEquals(2, m_sim.sum(agent, "RequestTypeMetricSet", "faultCount", "requestTypeStartOperationId", express));
        // With no filter, the total completedCount of 2 shows that neither request was also
        // counted under another request type.
        assertEquals("no other request type", 2, m_sim.sum(agent, "RequestTypeMetricSet", "completedCount"));

        // both faulty instances, each with its own error
        List<Received> instances = m_sim.waitForObservations(agent, "Instance", 2, 5000);
        Map<String, String> errors = new HashMap<String, String>();
        for (Received i : instances) {
            JsonNode md = i.json.path("metaData");
            assertEquals(express, md.path("requestTypeId").asText());
            assertEquals("FAULT", md.path("sampleReason").asText());
            assertTrue(md.path("endedInFault").asBoolean() && md.path("endFaultDetailsAvailable").asBoolean());
            String details = Compression.decompress(i.json.path("errorDetailData").path("compressedSnapshots").asText());
            // Keys each instance by the text after "errorMessage:" up to the end of that line. For
            // example, "errorType:X\nerrorMessage:out of stock\n…" gives "out of stock". If there
            // is no such line, replaceAll leaves the whole text as the key.
            errors.put(details.replaceAll("(?s).*errorMessage:([^\n]*).*", "$1"), details);
        }
        // errors.toString() is the failure message, so a missing key shows which messages did
        // arrive.
        assertTrue(errors.toString(), errors.get("payment declined").contains("errorType:java.lang.IllegalStateException\n"));
        assertTrue(errors.get("payment declined").contains("stackFrames:"));
        // The error recorded with only a message must carry no stack frames, so it cannot have
        // picked up the frames of the other request's exception.
        assertFalse("no stack of another error", errors.get("out of stock").contains("stackFrames:"));
    }
}
