/*
 * Holds one thread's state from one snapshot in a form meant for pooling: initialize empties the
 * StringBuilders and refills them, so a reused object keeps its buffers. Alongside the data it
 * builds size, a rough byte estimate that the sampler adds to the shared snapshot footprint,
 * counting strings at two bytes per character plus a fixed header and fixed costs for the other
 * fields.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import oracle.apmaas.common.agentToEngine.deepdive.profiler.ThreadStackUtil;

public class ThreadDetail {

    private static final int LONG_SIZE = 24; // estimated footprint of a boxed Long
    private static final int INTEGER_SIZE = 16; // estimated footprint of a boxed Integer / object header
    
    StringBuilder threadName = new StringBuilder();
    Integer nameIdentifier;
    long threadId;
    Long cpuConsumed;
    Long memoryAlloc;
    long blockedTime;
    Thread.State threadState;
    StringBuilder stackTrace = new StringBuilder();
    
    StringBuilder requestName = new StringBuilder();
    StringBuilder instanceId = new StringBuilder();
    int collectionWeightage; // this is to distribute number of collection accounting for skipped samples when there
                             // is sudden cpu overhead.
    public long size = 0;

    public void initialize(String threadName, Integer nameId, long threadId, Long cpuConsumed, Long memoryAlloc, long blockedTime, Thread.State state,
            StackTraceElement[] stackTrace, int sampleCollectionWeightage, String requestName, String instanceId) {
        // setLength(0) empties each builder while keeping its storage for reuse.
        size = 0;
        this.stackTrace.setLength(0);
        this.threadName.setLength(0);
        this.instanceId.setLength(0);
        this.requestName.setLength(0);


        this.threadName.append(threadName);
        // Example: the name main gives 2 * 4 + 16 = 24 bytes.
        size += (2 * threadName.length() + INTEGER_SIZE);
        
        this.nameIdentifier = nameId;
        size += LONG_SIZE;
        
        this.threadId = threadId;
        size += Long.BYTES;// 8 byte
        
        // CPU and memory figures are charged, 24 bytes each, only when they were collected.
        if (cpuConsumed != null) {
            this.cpuConsumed = cpuConsumed;
            size += LONG_SIZE;
        }
        if (memoryAlloc != null) {
            this.memoryAlloc = memoryAlloc;
            size += LONG_SIZE;
        }
        
        this.threadState = state;
        size += (2 * state.name().length() + INTEGER_SIZE);
        
        this.blockedTime = blockedTime;
        size += Long.BYTES;


        // ThreadStackUtil renders the stack into this.stackTrace, and the size uses the rendered
        // length.
        ThreadStackUtil.parseThreadStack(stackTrace, this.stackTrace);
        size += (2 * this.stackTrace.length() + INTEGER_SIZE);
        
        this.collectionWeightage = sampleCollectionWeightage;
        size += 2 * INTEGER_SIZE;
        
        // Request details are stored and counted only when an instance id is given.
        if(instanceId != null) {
            this.instanceId.append(instanceId);
            size += (2 * instanceId.length() + INTEGER_SIZE);
            this.requestName.append(requestName);
            size += (2 * requestName.length() + INTEGER_SIZE);
        }
    }

    public Long getMemoryAlloc() {
        return memoryAlloc;
    }
    
    public Long getCpuConsumed() {
        return cpuConsumed;
    }
    
    public StringBuilder getRequestName() {
        return requestName;
    }
    
    public Integer getCollectionWeightage() {
        return collectionWeightage;
    }
}
