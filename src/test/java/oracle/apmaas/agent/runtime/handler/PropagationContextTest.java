/*
 * Builds one PropagationInfo with fixed ids, tenant bytes, seeds, flags and dye value. The test
 * sends it through the processor's V2 and V1 serializers and back, and checks that the receiver
 * gets the same fields and computes the same global and local instance ids. Changing the version
 * on the sent context shows what an older agent's context carries. The last tests check that a
 * handler hands out its response context only once and that a new flow context holds nothing.
 */
package oracle.apmaas.agent.runtime.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.runtime.context.SimulatorThreadBasedFlowContext;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.StringUtil;

/**
 * The context crossing servers: its V2 (base64) and V1 (hex) forms, from which the callee derives the caller's
 * instance ids, and the response context (hex) that carries the callee's operation back.
 */
public class PropagationContextTest
{
    /**
     * The global and local seeds and the local key are set by the processor's own methods. The
     * instance ids computed from the sent and received contexts must match.
     */
    private static PropagationInfo context(boolean v1Compatible)
    {
        PropagationInfo p = new PropagationInfo();
        p.globalStartId = ObjectId.getObjectId("globalStart");
        p.requestTypeId = ObjectId.getObjectId("requestType");
        p.callerId = ObjectId.getObjectId("caller");
        p.calleeId = ObjectId.getObjectId("callee");
        p.serverId = ObjectId.getObjectId("server");
        p.tenantId = new byte[] { 't', 'n' };
        p.isV1Compatible = v1Compatible;
        PropagationContextProcessor.setInstanceGlobalSeedValue(p);
        PropagationContextProcessor.setInstanceLocalSeedValue(p);
        PropagationContextProcessor.incrementLocalKey(p);
        // The thread id crosses only in the V1 form; after a V2 round trip it reads back as 0.
        p.threadId = 42;
        p.setCallIsAsynchronous();
        p.setUnknownCalleeId();
        p.dyeConfig = 1;
        return p;
    }

    /**
     * Compares ids, tenant bytes, the asynchronous and unknown-callee flags, the dye value and
     * both derived instance ids. Thread id and seed arrays are not compared here.
     */
    private static void assertSameContext(PropagationInfo sent, PropagationInfo received)
    {
        assertEquals(sent.globalStartId, received.globalStartId);
        assertEquals(sent.requestTypeId, received.requestTypeId);
        assertEquals(sent.callerId, received.callerId);
        assertEquals(sent.calleeId, received.calleeId);
        assertEquals(sent.serverId, received.serverId);
        assertArrayEquals(sent.tenantId, received.tenantId);
        assertTrue(received.isCallAsynchronous() && received.isUnknownCalleeId() && received.dyeConfig == 1);
        assertEquals(PropagationContextProcessor.computeGlobalInstanceId(sent), PropagationContextProcessor.computeGlobalInstanceId(received));
        assertEquals(PropagationContextProcessor.computeInstanceId(sent), PropagationContextProcessor.computeInstanceId(received));
    }

    private static PropagationInfo v2RoundTrip(PropagationInfo sent)
    {
        // The V2 form goes through a String and is read back.
        return PropagationContextProcessor.deserializePropagationContext(PropagationContextProcessor.serializePropagationContext(sent));
    }

    @Test
    public void v2ContextCarriesIdsFlagsAndSeeds()
    {
        PropagationInfo sent = context(false);
        PropagationInfo received = v2RoundTrip(sent);
        assertSameContext(sent, received);
        assertEquals("no thread across servers", 0, received.threadId);
        assertEquals(PropagationContextProcessor.buildRequestTypeRootKey(sent), PropagationContextProcessor.buildRequestTypeRootKey(received));
        // A context that is not V1 compatible has no V1 form, so the V1 serializer returns null.
        assertNull("no V1 form", PropagationContextProcessor.serializePropagationContextV1(sent));
        // an older agent's context: version 2 has no dye, version 1 no unknown callee flag either
        sent.version = PropagationInfo.VERSION_2;
        received = v2RoundTrip(sent);
        assertTrue(received.isUnknownCalleeId() && received.dyeConfig == 0);
        sent.version = PropagationInfo.VERSION_1;
        assertFalse(v2RoundTrip(sent).isUnknownCalleeId());
    }

    @Test
    public void v1ContextCarriesThreadAndSameInstanceIds()
    {
        PropagationInfo sent = context(true);
        String hex = PropagationContextProcessor.serializePropagationContextV1(sent);
        // The V1 form is hex digits only.
        assertTrue(hex, hex.matches("[0-9a-fA-F]+"));
        PropagationInfo received = PropagationContextProcessor.deserializePropagationContextV1(hex);
        assertSameContext(sent, received);
        assertEquals(42, received.threadId);
        // The operation invocation handle travels in the V1 form.
        assertArrayEquals(sent.operationInvocationHandle, received.operationInvocationHandle);
        // in the V2 form a V1 compatible context carries the instance ids themselves
        received = v2RoundTrip(sent);
        // Both seed arrays arrive as 20 bytes each.
        assertTrue(received.instanceGlobalSeedValue.length == 20 && received.instanceLocalSeedValue.length == 20);
        assertSameContext(sent, received);
    }

    @Test
    public void responseContextCarriesTheCalleeAndIsReadOnce()
    {
        BaseInvocationHandler handler = new BaseInvocationHandler();
        // version, content flags (callee id present), callee id
        String withCallee = "0101" + StringUtil.toHexString(ObjectId.getObjectId("callee").getBytes());
        handler.setResponsePropagationContext(withCallee);
        // Compared in lower case, since the hex case of the returned text may differ.
        assertEquals(withCallee.toLowerCase(), handler.getResponsePropagationContext().toLowerCase());
        // A second read returns null.
        assertNull("read once", handler.getResponsePropagationContext());
        // Without a callee id the context is still kept and returned as given.
        handler.setResponsePropagationContext("0100");
        assertEquals("0100", handler.getResponsePropagationContext());
    }

    @Test
    public void threadBasedFlowContextIsEmptyBeforeAnyPush()
    {
        // A context built with a null argument answers null to both peeks.
        SimulatorThreadBasedFlowContext context = new SimulatorThreadBasedFlowContext(null);
        assertNull(context.peekFlowContext());
        assertNull(context.peekInvocationContext());
    }
}
