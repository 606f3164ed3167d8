/*
 * Converts a PropagationInfo to and from two string formats passed between agents, and derives the
 * SHA-1 instance ids and request-type keys from its seeds. The base64 format writes fixed-width
 * keys and length-prefixed byte fields, and its reader gates the trailing fields on the version
 * byte. The hex V1 format packs the caller and callee flags and an optional thread id into two
 * header bytes, and fixes the seeds at 8, 4 and 1 bytes. Every writer and its reader share
 * writeKey/readKey and writeBytes/readBytes, so they must keep the same field order. The hash
 * methods read whatever seeds the setters, incrementLocalKey or a decoder last stored, and write
 * failures or truncated input are logged and turned into a null result.
 */
package oracle.apmaas.agent.runtime.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.utility.GUID;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.security.CryptoProvider;

/**
 * Serializes and deserializes the context that is propagated to remote agents.
 */
public class PropagationContextProcessor {

    /**
     * Shared by every method: FINEST dumps the whole PropagationInfo after each encode or decode,
     * and WARNING records the IOException before the method returns null.
     */
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.COMMON_HANDLER);

    /**
     * Bit flags for the two V1 header bytes. CTX_THREAD_ID lives in the content byte and
     * CTX_UNKNOWN_CALLEEID in the context byte, so sharing the value 0x20 causes no clash; moving
     * either into the other byte would.
     */
    public static final byte CTX_THREAD_ID = 1 << 5;
    public static final byte CTX_ASYNCHRONOUS_CALLER = 1 << 0;
    /**
     * Written whenever the call is not asynchronous, but deserializePropagationContextV1 never
     * tests it, so a synchronous call is recognized only by the missing asynchronous bit.
     */
    public static final byte CTX_SYNCHRONOUS_CALLER = 1 << 1;
    public static final byte CTX_UNKNOWN_CALLEEID = 1 << 5;


    // Counter for seed value
    private static AtomicInteger s_propagationCounter = new AtomicInteger();

    /**
     * Returns a global seed of 20 or more bytes unchanged, as the field's own array rather than a
     * copy. A shorter seed is hashed with the global start id into a 20-byte SHA-1 digest.
     * instanceGlobalSeedValue must be non-null.
     */
    public static byte[] computeGlobalInstanceIdBytes(PropagationInfo propInfo) {
        byte[] globalInstanceIdBytes;

        if (propInfo.instanceGlobalSeedValue.length < 20) {
            ByteBuffer instanceId = ByteBuffer.allocate(60);
            RepositoryId globalStartId = BaseInvocationHandler.getRepId(propInfo.globalStartId);
            instanceId.put(globalStartId.getBytes());
            instanceId.put(propInfo.instanceGlobalSeedValue);

            byte[] toHash = instanceId.array();
            // Non-V1 hashes only the bytes written, while V1 hashes all 60 including the zero
            // padding, so the two modes give different ids for the same seed. Example: an 8-byte
            // seed after the 20-byte start id fills 28 bytes; non-V1 hashes those 28, while V1
            // hashes them plus 32 zeros.
            if (!propInfo.isV1Compatible) {
                toHash = Arrays.copyOf(toHash, 20 + propInfo.instanceGlobalSeedValue.length);
            }

            globalInstanceIdBytes = CryptoProvider.digestWithSHA1(toHash);
        } else {
            globalInstanceIdBytes = propInfo.instanceGlobalSeedValue;
        }

        return globalInstanceIdBytes;
    }

    public static String computeGlobalInstanceId(PropagationInfo propInfo) {
        return StringUtil.toHexString(computeGlobalInstanceIdBytes(propInfo));
    }

    /**
     * @return SHA-1 based instance id derived from the server id and the local seed value
     *         (and the global start id and global seed value when the local seed is 4 bytes).
     */
    public static byte[] computeInstanceIdBytes(PropagationInfo propInfo) {
        byte[] instanceIdBytes;

        // A 20-byte local seed is treated as a finished id, which is the form
        // serializePropagationContext sends in V1 mode, and it is returned unhashed.
        if (propInfo.instanceLocalSeedValue.length == 20) {
            instanceIdBytes = propInfo.instanceLocalSeedValue;
        } else {
            // Start with worst case length and trim later.
            ByteBuffer instanceId = null;
            int initialLength = 0;
            if (propInfo.isV1Compatible) {
                instanceId = ByteBuffer.allocate(60);
            } else {
                instanceId = ByteBuffer.allocate(80);
            }

            // Only the 4-byte form, produced by setInstanceLocalSeedValue and by
            // deserializePropagationContextV1, mixes in the global start id and global seed, which
            // ties the instance id to its global instance. initialLength records those bytes for
            // the trim below.
            if (propInfo.instanceLocalSeedValue.length == 4) {
                RepositoryId globalStartId = BaseInvocationHandler.getRepId(propInfo.globalStartId);
                instanceId.put(globalStartId.getBytes());
                instanceId.put(propInfo.instanceGlobalSeedValue);

                initialLength = 20 + propInfo.instanceGlobalSeedValue.length;
            }

            RepositoryId serverId = BaseInvocationHandler.getRepId(propInfo.serverId);
            instanceId.put(serverId.getBytes());
            instanceId.put(propInfo.instanceLocalSeedValue);

            byte[] toHash = instanceId.array();
            if (!propInfo.isV1Compatible) {
                // Example: an 8-byte global seed and a 4-byte local seed give 20 + 8 + 20 + 4 = 52
                // bytes hashed. V1 instead hashes the whole 60-byte buffer, zeros included.
                toHash = Arrays.copyOf(toHash, 20 + propInfo.instanceLocalSeedValue.length + initialLength);
            }

            instanceIdBytes = CryptoProvider.digestWithSHA1(toHash);
        }

        return instanceIdBytes;
    }

    public static String computeInstanceId(PropagationInfo propInfo) {
        return StringUtil.toHexString(computeInstanceIdBytes(propInfo));
    }

    /**
     * Key for a RequestType instance, built from the global start id, the global seed value
     * and the operation invocation handle.
     * @return cache key that can be used across operations.
     */
    public static String buildRequestTypeRootKey(PropagationInfo propInfo) {

        // Unlike the id methods, both modes hash the whole untrimmed buffer, so trailing zeros are
        // part of the input. A V1 key (60 bytes hashed) therefore differs from a non-V1 key (80
        // bytes hashed) built from the same fields. operationInvocationHandle must be non-null,
        // and each change made by incrementLocalKey gives a new key.
        ByteBuffer instanceId;
        if (propInfo.isV1Compatible) {
            instanceId = ByteBuffer.allocate(60);
        } else {
            instanceId = ByteBuffer.allocate(80);
        }

        RepositoryId globalStartId = BaseInvocationHandler.getRepId(propInfo.globalStartId);
        instanceId.put(globalStartId.getBytes());
        instanceId.put(propInfo.instanceGlobalSeedValue);
        instanceId.put(propInfo.operationInvocationHandle);

        // SHA-1 yields 20 bytes, so the key is always 40 hex characters.
        return StringUtil.toHexString(CryptoProvider.digestWithSHA1(instanceId.array()));
    }

    /**
     * Increments local key for the next invocation.
     */
    public static void incrementLocalKey(PropagationInfo propInfo) {
        // A missing handle starts as a single zero byte, so the first call leaves it at 1.
        if (propInfo.operationInvocationHandle == null) {
            propInfo.operationInvocationHandle = new byte[1];
        }

        // The one-byte form is changed in place, so anything holding the same array sees the new
        // value; it wraps from 127 to -128. A handle of any other length, empty included, is
        // replaced by a freshly generated seed instead of being incremented.
        if (propInfo.operationInvocationHandle.length == 1) {
            propInfo.operationInvocationHandle[0]++;
        } else {
            propInfo.operationInvocationHandle = GUID.generateSeedValueAsBytes();
        }
    }

    /**
     * Set global seed value to a newly generated seed.
     */
    public static void setInstanceGlobalSeedValue(PropagationInfo propInfo) {
        // Assigns a new array, so ids already computed from the old seed no longer match what
        // computeGlobalInstanceId now returns.
        propInfo.instanceGlobalSeedValue = GUID.generateSeedValueAsBytes();
    }

    /**
     * Set local seed value to the 4-byte form of the given value.
     */
    public static void setInstanceLocalSeedValue(PropagationInfo propInfo, int seedValue) {
        // ByteBuffer is big-endian by default, so 258 becomes {0, 0, 1, 2}. This 4-byte length is
        // what selects the global-mixing branch of computeInstanceIdBytes.
        propInfo.instanceLocalSeedValue = ByteBuffer.allocate(4).putInt(seedValue).array();
    }

    /**
     * Set local seed value from the propagation counter.
     */
    public static void setInstanceLocalSeedValue(PropagationInfo propInfo) {
        // incrementAndGet is atomic, so concurrent callers get distinct values starting at 1,
        // until the counter wraps to negative after Integer.MAX_VALUE.
        setInstanceLocalSeedValue(propInfo, s_propagationCounter.incrementAndGet());
    }

    /** 
     * Serialize Propagation Context
     * @param propInfo PropagationInfo
     * 
     * @return base64 representation of the context
     */
    public static String serializePropagationContext(PropagationInfo propInfo) {
        // The casts require each id field to be an ObjectId or null. writeKey writes a null id as
        // ObjectId.UNKNOWN_OPERATION_ID, so the decoder reads those bytes back rather than a null.
        ObjectId serverId = (ObjectId) propInfo.serverId;
        ObjectId globalStartId = (ObjectId) propInfo.globalStartId;
        ObjectId requestTypeId = (ObjectId) propInfo.requestTypeId;
        ObjectId callerId = (ObjectId) propInfo.callerId;
        ObjectId calleeId = (ObjectId) propInfo.calleeId;
        try {
            // Layout, mirrored by deserializePropagationContext: version byte, five keys,
            // length-prefixed tenant id, asynchronous flag, length-prefixed global seed, local
            // seed and handle, unknown-callee flag, dye byte.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // byte version
            dos.writeByte(propInfo.version);
            // global start id, request type id, caller id, callee id and server id keys
            writeKey(dos, globalStartId);
            writeKey(dos, requestTypeId);
            writeKey(dos, callerId);
            writeKey(dos, calleeId);
            writeKey(dos, serverId);

            // A null tenant id is written as length 0, which the reader decodes back to null; an
            // empty array is likewise read back as null.
            writeBytes(dos, propInfo.tenantId);

            // byte isAsynchronous
            dos.writeBoolean(propInfo.isAsynchronous);

            byte[] globalSeedValue = propInfo.instanceGlobalSeedValue;
            byte[] localSeedValue = propInfo.instanceLocalSeedValue;

            // V1 compatible contexts carry the full 20-byte ids.
            if (propInfo.isV1Compatible) {
                // In V1 mode the receiver gets the computed 20-byte ids instead of the raw seeds.
                // Both are computed from propInfo's original fields and kept only in locals, so
                // propInfo itself is left unchanged.
                if (globalSeedValue.length != 20) {
                    globalSeedValue = computeGlobalInstanceIdBytes(propInfo);
                }
                if (localSeedValue.length != 20) {
                    localSeedValue = computeInstanceIdBytes(propInfo);
                }
            }

            // global seed bytes
            writeBytes(dos, globalSeedValue);

            // local seed bytes
            writeBytes(dos, localSeedValue);

            // operation invocation handle bytes
            writeBytes(dos, propInfo.operationInvocationHandle);

            // unknown callee id flag
            dos.writeBoolean(propInfo.isUnknownCalleeId);

            //Dye configuration
            dos.writeByte(propInfo.dyeConfig);

            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.finest("getting propagation context..." + propInfo);
            }

            return StringUtil.toBase64String(baos.toByteArray());
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "Context propagation failed writing collected context ", e);
        }

        return null;
    }

    /** DESERIALIZE PROPAGATION CONTEXT
     * @param context base64 representation of a context
     * @return propInfo deserialized propagation context
     */
    public static PropagationInfo deserializePropagationContext(String context) {
        // Null or empty input returns null without logging anything.
        if (context != null && context.length() != 0) {
            byte[] data = StringUtil.fromBase64String(context);
            try {
                PropagationInfo propInfo = new PropagationInfo();
                // Marks the result as non-V1, so ids later computed from it hash trimmed buffers
                // whatever mode the sender used.
                propInfo.isV1Compatible = false;

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // byte version
                propInfo.version = dis.readByte();
                propInfo.globalStartId = readKey(dis);
                propInfo.requestTypeId = readKey(dis);
                propInfo.callerId = readKey(dis);
                propInfo.calleeId = readKey(dis);
                propInfo.serverId = readKey(dis);

                propInfo.tenantId = readBytes(dis);

                propInfo.isAsynchronous = dis.readBoolean();

                propInfo.instanceGlobalSeedValue = readBytes(dis);

                propInfo.instanceLocalSeedValue = readBytes(dis);

                propInfo.operationInvocationHandle = readBytes(dis);

                // The writer always emits both trailing fields, but the reader takes them only for
                // newer versions. For older versions the remaining bytes are left unread and the
                // fields keep the values the PropagationInfo constructor gave them.
                if (propInfo.version > PropagationInfo.VERSION_1) {
                    propInfo.isUnknownCalleeId = dis.readBoolean();
                }

                if (propInfo.version > PropagationInfo.VERSION_2) {
                    propInfo.dyeConfig = dis.readByte();
                }

                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.finest("setting propagation context..." + propInfo);
                }

                return propInfo;
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "Context propagation failed reading collected context ", e);
            }
        }

        return null;
    }

    /** Serialize Propagation Context
     * @param propInfo PropagationInfo
     * @return propagation context string (hex representation)
     */
    public static String serializePropagationContextV1(PropagationInfo propInfo) {

        // getLong below needs eight bytes, so together with this guard the global seed must be
        // exactly 8 bytes. The local seed needs at least 4 bytes and the handle at least 1, and
        // only those leading bytes are sent.
        if (propInfo.instanceGlobalSeedValue.length > 8 || !propInfo.isV1Compatible) {
            //only considered for V1 compatible contexts with a global seed of at most 8 bytes
            return null;
        }

        byte originalContext = 0;
        byte originalContent = 0;

        // Example: an asynchronous call with an unknown callee gives 0x01 | 0x20 = 0x21, while a
        // synchronous call with a known callee gives 0x02.
        if (propInfo.isAsynchronous) {
            originalContext |= CTX_ASYNCHRONOUS_CALLER;
        } else {
            originalContext |= CTX_SYNCHRONOUS_CALLER;
        }
        if (propInfo.isUnknownCalleeId()) {
            originalContext |= CTX_UNKNOWN_CALLEEID;
        }

        ObjectId serverId = (ObjectId) propInfo.serverId;
        ObjectId globalStartId = (ObjectId) propInfo.globalStartId;
        ObjectId requestTypeId = (ObjectId) propInfo.requestTypeId;
        ObjectId callerId = (ObjectId) propInfo.callerId;
        ObjectId calleeId = (ObjectId) propInfo.calleeId;

        // A thread id of 0 counts as absent: the bit stays clear, no long is written, and the
        // reader then leaves threadId unset.
        if (propInfo.threadId != 0) {
            originalContent |= CTX_THREAD_ID;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // byte version
            dos.writeByte(propInfo.version);
            // V1 layout, read back in the same order: version, context flags, content flags,
            // optional thread id, length-prefixed tenant id, then five keys starting with the
            // server id (unlike the base64 order), then the 8-byte global seed, 4-byte local seed,
            // 1-byte handle and dye byte.
            dos.writeByte(originalContext);
            dos.writeByte(originalContent);
            if ((originalContent & CTX_THREAD_ID) == CTX_THREAD_ID) {
                //long thread id
                dos.writeLong(propInfo.threadId);
            }

            // byte[] tenantId
            writeBytes(dos, propInfo.tenantId);

            // server id, global start id, request type id, caller id and callee id keys

            {
                writeKey(dos, serverId);
                writeKey(dos, globalStartId);
                writeKey(dos, requestTypeId);
                writeKey(dos, callerId);
                writeKey(dos, calleeId);
            }

            //long instanceIdGuid
            dos.writeLong(ByteBuffer.wrap(propInfo.instanceGlobalSeedValue).getLong());

            //int instanceIdseed
            dos.writeInt(ByteBuffer.wrap(propInfo.instanceLocalSeedValue).getInt());

            //byte seed
            dos.writeByte(ByteBuffer.wrap(propInfo.operationInvocationHandle).get());

            //Dye
            dos.writeByte(propInfo.dyeConfig);

            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.finest("getting propagation context..." + propInfo);
            }

            return StringUtil.toHexString(baos.toByteArray());
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "Context propagation failed writing collected context ", e);
        }

        return null;
    }

    /**
     * Extract propagation context from the right location.
     *
     * @param context context string created by serializePropagationContextV1.
     * @return propagation info based on header.
     */
    public static PropagationInfo deserializePropagationContextV1(String context) {
        if (context != null && context.length() != 0) {
            byte[] data = StringUtil.fromHexString(context);
            try {
                PropagationInfo propInfo = new PropagationInfo();
                // V1 mode stays set, so ids computed from the decoded info hash the same padded
                // buffers as the sender.
                propInfo.isV1Compatible = true;

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // byte version
                propInfo.version = dis.readByte();

                byte originalContext = dis.readByte();
                byte originalContent = dis.readByte();

                if ((originalContext & CTX_ASYNCHRONOUS_CALLER) == CTX_ASYNCHRONOUS_CALLER) {
                    propInfo.setCallIsAsynchronous();
                }

                if ((originalContext & CTX_UNKNOWN_CALLEEID) == CTX_UNKNOWN_CALLEEID) {
                    propInfo.setUnknownCalleeId();
                }

                if ((originalContent & CTX_THREAD_ID) == CTX_THREAD_ID) {
                    //long thread id
                    propInfo.threadId = dis.readLong();
                }

                propInfo.tenantId = readBytes(dis);

                propInfo.serverId = readKey(dis);
                propInfo.globalStartId = readKey(dis);
                propInfo.requestTypeId = readKey(dis);
                propInfo.callerId = readKey(dis);
                propInfo.calleeId = readKey(dis);

                // The seeds are rebuilt at their fixed V1 widths. The 4-byte local seed then makes
                // computeInstanceIdBytes take its global-mixing branch.
                propInfo.instanceGlobalSeedValue = ByteBuffer.allocate(8).putLong(dis.readLong()).array();
                propInfo.instanceLocalSeedValue = ByteBuffer.allocate(4).putInt(dis.readInt()).array();
                propInfo.operationInvocationHandle = ByteBuffer.allocate(1).put(dis.readByte()).array();
                if (propInfo.version > PropagationInfo.VERSION_2) {
                    propInfo.dyeConfig = dis.readByte();
                }
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.finest("setting propagation context..." + propInfo);
                }

                return propInfo;
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "Context propagation failed reading collected context ", e);
            }
        }

        return null;
    }

    /**
     * Writes an ObjectId directly to the buffer if it's not null, otherwise it will write ObjectId.UNKNOWN_OPERATION_ID.
     */
    public static void writeKey(DataOutputStream dos, ObjectId id) throws IOException {
        byte[] lkey;

        // Writing a constant in place of null keeps the fixed-width slot filled, so readKey stays
        // aligned with the fields that follow.
        if (id == null) {
            lkey = ObjectId.UNKNOWN_OPERATION_ID.getBytes();
        } else {
            lkey = id.getBytes();
        }

        dos.write(lkey);
    }

    /**
     * The length prefix is one byte: writeByte keeps only the low 8 bits and readBytes reads it
     * signed, so only arrays of 1 to 127 bytes come back as data. Null and empty arrays both write
     * 0.
     */
    public static void writeBytes(DataOutputStream dos, byte[] data) throws IOException {
        if (data == null) {
            dos.writeByte(0);
        } else {
            dos.writeByte(data.length);
            dos.write(data);
        }
    }

    /**
     * Read a ObjectId from the input stream.
     */
    public static Object readKey(DataInputStream dis) throws IOException {
        // Always consumes exactly 20 bytes, which is the width writeKey must produce for every key
        // to keep later fields aligned.
        byte[] key = new byte[20];
        dis.readFully(key);
        return Trace.track(new ObjectId(key));
    }

    public static byte[] readBytes(DataInputStream dis) throws IOException {
        // A zero or negative length returns null and consumes no further bytes.
        int length = dis.readByte();

        byte[] data = null;
        if (length > 0) {
            data = new byte[length];
            dis.readFully(data, 0, length);
        }

        return data;
    }

}
