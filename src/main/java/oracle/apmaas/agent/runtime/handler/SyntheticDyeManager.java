package oracle.apmaas.agent.runtime.handler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyLong;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;

/**
 * Helper class for managing synthetic dyeing, in particular throttling and config retrieval
 */
public class SyntheticDyeManager {

    // How many times we allow instrumentation to mess with starting a invocation
    private final DynamicPropertyInt MAX_START_IN_SINGLE_INTERVAL =
            new DynamicPropertyInt("oracle.apmaas.agent.handler.synthMaxStart", 100);

    // How many times we allow instrumentation to mess with sending a invocation
    private final DynamicPropertyInt MAX_SEND_IN_SINGLE_INTERVAL =
            new DynamicPropertyInt("oracle.apmaas.agent.handler.synthMaxSend", 100);

    // Interval to calculate number of starts within, ms
    private final DynamicPropertyLong SINGLE_START_INTERVAL_MILLIS =
            new DynamicPropertyLong("oracle.apmaas.agent.handler.synthStartIntervalMillis", 300000l);

    // Interval to calculate number of sends within, ms
    private final DynamicPropertyLong SINGLE_SEND_INTERVAL_MILLIS =
            new DynamicPropertyLong("oracle.apmaas.agent.handler.synthSendIntervalMillis", 300000l);

    // When the current start bucket began (epoch time)
    private final AtomicLong startBucketEpoch;

    // When the current send bucket began (epoch time)
    private final AtomicLong sendBucketEpoch;

    // Number of invocations we've attempted to start this start bucket
    private final AtomicInteger startedThisBucket;

    // Number of invocations we've attempted to send this send bucket
    private final AtomicInteger sentThisBucket;

    /**
     * Both windows begin at construction time.
     */
    public SyntheticDyeManager() {
        startBucketEpoch = new AtomicLong(System.currentTimeMillis());
        sendBucketEpoch = new AtomicLong(System.currentTimeMillis());
        startedThisBucket = new AtomicInteger(0);
        sentThisBucket = new AtomicInteger(0);
    }

    public boolean shouldThrottleStart() {
        return shouldThrottle(startBucketEpoch, SINGLE_START_INTERVAL_MILLIS, startedThisBucket,
                MAX_START_IN_SINGLE_INTERVAL);
    }

    public boolean shouldThrottleSend() {
        return shouldThrottle(sendBucketEpoch, SINGLE_SEND_INTERVAL_MILLIS, sentThisBucket, MAX_SEND_IN_SINGLE_INTERVAL);
    }

    /**
     * This is a fixed-window limiter. Being synchronized makes the expiry check, reset and
     * increment one step, so concurrent callers cannot both reset or lose counts. Start and send
     * checks share this one monitor.
     */
    private synchronized boolean shouldThrottle(AtomicLong epoch, DynamicPropertyLong interval, AtomicInteger bucketedAlready,
                                   DynamicPropertyInt maxAllowed) {
        long curTime = System.currentTimeMillis();
        // A window expires only strictly after the interval. The next window starts at the first
        // call after expiry, not at epoch plus interval.
        if (curTime > epoch.get() + interval.value) {
            epoch.set(curTime);
            bucketedAlready.set(0);
        }

        // Every call is counted, throttled or not. With a limit of 100 and 300000 ms, the 101st
        // call within five minutes returns true.
        return bucketedAlready.addAndGet(1) > maxAllowed.value;
    }

    /**
     * If previous agents have configured how this propagation context should be dyed, inject the values to the outbound
     * @param pInfo Propagation info to inject configuration
     * @param iInfo Current ongoing invocation
     */
    public void prepareDyeConfigOutboundPropInfo(PropagationInfo pInfo, InvocationInfo iInfo) {
        // With no inbound invocation, the outbound dye config is left as it was.
        if (iInfo.inboundInvInfo != null) {
            pInfo.dyeConfig = iInfo.inboundInvInfo.dyeConfig;
        }
    }

    /**
     * If inbound data has already configured how this inbound block should be dyed, read that configuration
     * @param iInfo InvocationInfo to configure
     * @param pInfo Propagation info to read configuration
     */
    public void prepareDyeConfigInboundInvInfo(InvocationInfo iInfo, PropagationInfo pInfo) {
        iInfo.dyeConfig = pInfo.dyeConfig;
    }
}
