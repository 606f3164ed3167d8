/*
 * Estimates how much heap the captured invocations occupy and switches instance collection into
 * abridged or halted mode when that estimate grows too large relative to free JVM memory. A daemon
 * timer started by initialize periodically recounts the invocations held by each request type's
 * root instance and by the sampling processor. Between polls, incrementInvocationEstimate lets
 * callers bump the count. Both paths feed checkThresholds, which compares estimated bytes over
 * free memory against the abridge and halt ratios; on halting, it marks every current instance
 * dropped and clears the samples. Automatic recovery happens in startNewInterval, called as an
 * epoch listener, and the ratios are reloaded from instance configuration at startup and on each
 * refresh.
 */
package oracle.apmaas.agent.runtime.instances;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.metric.IEpochListener;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IInstanceSettings;
import oracle.apmaas.common.agentToEngine.configuration.agent.InstanceSettings;
import oracle.apmaas.common.agentToEngine.instance.OperationInvocation;

/**
 * This class keeps track of current memory consumption and estimates approximate number of invocations currently being held in memory.
 */
public class InstanceMemManager extends TimerTask implements IEpochListener, IRefreshConfigurationCallback
{

  protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.INSTANCE);

  /**
   * The estimated size of an in memory invocation.
   */
  public final int ESTIMATED_INVOCATION_SIZE = (int) GlobalDefinitions.getLong("oracle.apmaas.agent.instance.default.size", 168L);

  /**
   * Threshold to begin abridging instances in a ratio / size.
   */
  public volatile double abridgeThreshold = GlobalDefinitions.getLong("oracle.apmaas.agent.instance.abridge.threshold", 3L) / 100.0;

  /**
   * Threshold to stop collecting instances (but resume later when free memory is available) in ratio/size.
   */

  public volatile double haltThreshold = GlobalDefinitions.getLong("oracle.apmaas.agent.instance.halt.threshold", 7L) / 100.0;

  /**
   * The number of invocations on which updates are done.
   */
  public final int UPDATE_EVERY_X_INVOCATIONS = (int) GlobalDefinitions.getLong("oracle.apmaas.agent.instance.estimate.invocations",
      10L);

  /**
   * Initial delay and period for run(), defaulting to 30000 milliseconds as passed to
   * Timer.scheduleAtFixedRate.
   */
  public final int POLL_INTERVAL_MILLIS = (int) GlobalDefinitions.getLong("oracle.apmaas.agent.instance.count.invocations", 30000L);

  public static final int DEFAULT_INSTANCE_STEP_ESTIMATE = 1;

  /**
   * The shouldAbridge over ride flag, when true newly collected instances will be abridged.
   */
  private volatile boolean shouldAbridge = abridgeThreshold <= 0;

  /**
   *
   * The shouldHaltInstances over ride flag, when true newly collected instances will be halted.
   */
  private volatile boolean shouldHaltInstances = haltThreshold <= 0;

  /**
   * The maximum number of invocations to be stored in a single instance sample.
   */
  public DynamicPropertyInt maxInvocations = new DynamicPropertyInt("oracle.apmaas.agent.instance.single.max.invocations", 250);

  /**
   * Number of invocations in memory estimate
   */
  private AtomicInteger numInvocationsEst = new AtomicInteger();

  /**
   * The jvm free memory estimate.
   */
  private AtomicLong jvmFreeMem = new AtomicLong(0);

  @SuppressWarnings("rawtypes")
  public void run() {
    // Free memory is cached here for checkThresholds and startNewInterval, which read the last
    // sampled value; until the first run it stays 0, and both skip their ratio checks.
    long freeMem = Runtime.getRuntime().freeMemory();
    jvmFreeMem.set(freeMem);
    // Each root InvocationInfo may hold an in-progress instance whose invocation count is added to
    // the total; roots without an instance are skipped.
    Iterator iter = SingletonManager.getRequestTypeRootInfoMap().values().iterator();
    int invocationCount = 0;
    while (iter.hasNext()) {
      InvocationInfo info = (InvocationInfo) iter.next();
      AgentInstanceSample instance = (AgentInstanceSample) info.instance;
      if (instance != null) {
        invocationCount += instance.getInvocationCount();
      }
    }
    // Invocations kept in the sampling processor's stored samples count too, so the estimate
    // covers both in-progress and collected data.
    invocationCount += SingletonManager.getSamplingProcessor().getSamplesInvocationCount();

    // Example with the default size 168: 1000 invocations give 168000 bytes, and a very large
    // count can wrap the int product negative, which checkThresholds resets to 0.
    int approxMem = invocationCount * ESTIMATED_INVOCATION_SIZE;
    checkThresholds(invocationCount, approxMem);
    // The recount replaces whatever the increments and rounded decrements accumulated since the
    // last poll.
    numInvocationsEst.set(invocationCount);
  }

  @SuppressWarnings("rawtypes")
  private void checkThresholds(int numInvocations, int approxMem) {
    // A negative value can only come from the int multiplication wrapping, so the estimate is
    // reset instead of being compared.
    if (approxMem < 0) {
      // an overflow has happened
      approxMem = 0;
      numInvocationsEst.set(0);
    }
    // Reports the byte estimate to the memory manager under the OperationInvocation class,
    // attributed to this manager's class.
    SingletonManager.getMemoryManager().setBytes(OperationInvocation.class, getClass(), approxMem);
    long freeMem = jvmFreeMem.get();
    // Enters abridged mode only when not already in it, and needs nonzero free memory and
    // estimate. Example with the default 0.03: 168000 bytes against 4000000 free is 0.042, so
    // abridging starts, while the default halt ratio 0.07 is not reached.
    if (!shouldAbridge && freeMem != 0 && approxMem != 0 && (double) approxMem / freeMem > abridgeThreshold) {
      shouldAbridge = true;
      s_logger.warning("Entering into abridged mode based on threshold: " + abridgeThreshold + ". Detected approximately " + numInvocations + " invocations consuming approximately " + approxMem
          + " bytes.  Free jvm memory approximately: " + freeMem + " bytes");
    }
    // This check is not guarded by the current flag, so every call above the halt ratio clears
    // instances again. Halting also sets abridged mode, so in startNewInterval a ratio between the
    // two thresholds lifts only the halt.
    if (numInvocations > 0 && freeMem != 0 && (double) approxMem / freeMem > haltThreshold) {
      shouldHaltInstances = true;
      shouldAbridge = true;
      s_logger.warning(
          "Halting instance collection based on threshold: " + haltThreshold + ". Detected approximately " + numInvocations + " invocations consuming approximately " + approxMem + " bytes.  Free jvm memory approximately: " + freeMem + " bytes");
      // Each current instance is marked dropped and detached from its root so it stops collecting;
      // the sampler's stored samples are cleared afterwards.
      Iterator<Map.Entry<String, InvocationInfo>> iter = SingletonManager.getRequestTypeRootInfoMap().entrySet().iterator();
      // Clear existing instances.
      while (iter.hasNext()) {
        Map.Entry<String, InvocationInfo> entry = iter.next();
        if (entry.getValue() != null && entry.getValue().instance != null) {
          ((AgentInstanceSample) entry.getValue().instance).setDropped(true);
        }
        entry.getValue().instance = null;
      }
      SingletonManager.getSamplingProcessor().clearSamples();
    }
  }

  public void initialize() {
    // The timer thread is a daemon and does not keep the JVM alive; this task runs first after one
    // poll interval and then at that fixed rate.
    Timer timer = new Timer("Oracle APMaaS  InstanceManager", true);
    timer.scheduleAtFixedRate(this, POLL_INTERVAL_MILLIS, POLL_INTERVAL_MILLIS);
    // Registering as an epoch listener is what drives startNewInterval, the only place that lifts
    // abridged or halted mode automatically.
    SingletonManager.getMetricProcessor().registerEpochListener(this);
    SingletonManager.getConfigurationManager().subscribe(ConfigurationTypeEnum.Instance, this);
    // Configured thresholds are whole percentages divided by 100 to get ratios; without an
    // instance configuration, the GlobalDefinitions defaults stay in force.
    IInstanceSettings settings = (InstanceSettings) SingletonManager.getConfigurationManager().getConfiguration(ConfigurationTypeEnum.Instance);
    if (settings != null) {
      int abridgeThreshold = settings.getInstanceAbridgedThreshold();
      int haltThreshold = settings.getInstanceHaltThreshold();
      this.abridgeThreshold = abridgeThreshold / 100.0;
      this.haltThreshold = haltThreshold / 100.0;
      if (s_logger.isLoggable(Level.FINE))
        s_logger.fine("Refreshed config abridge and halt threshold:" + abridgeThreshold + " haltThresh:" + haltThreshold);
    }
  }

  public boolean shouldAbridge() {
    return shouldAbridge;
  }

  public void setShouldAbridge(boolean shouldAbridge) {
    this.shouldAbridge = shouldAbridge;
  }

  public boolean shouldHaltInstances() {
    return shouldHaltInstances;
  }

  public void setShouldHaltInstances(boolean shouldHaltInstances) {
    this.shouldHaltInstances = shouldHaltInstances;
  }

  public void incrementInvocationEstimate(int num) {
    // The count is added before the check, so a burst of new invocations can trigger abridging or
    // halting without waiting for the next poll.
    int est = numInvocationsEst.addAndGet(num);
    checkThresholds(est, est * ESTIMATED_INVOCATION_SIZE);

  }

  public void decrementInvocationEstimate(int num) {
    // round num by UPDATE_EVERY_X_INVOCATIONS
    num = ((num - 1) / UPDATE_EVERY_X_INVOCATIONS) * UPDATE_EVERY_X_INVOCATIONS + 1;
    numInvocationsEst.getAndAdd(-1 * num);
  }

  @Override
  public void startNewInterval() {
    // Uses the running estimate rather than a fresh recount, together with the free memory from
    // the last timer run.
    int numInvocations = numInvocationsEst.get();
    int est = numInvocations * ESTIMATED_INVOCATION_SIZE;

    if (est < 0) {
      est = 0;
      numInvocationsEst.set(0);
    }
    long freeMem = jvmFreeMem.get();
    // Below the abridge ratio, both modes end. Example with the defaults: 100000 bytes against
    // 4000000 free is 0.025, under 0.03, so collection returns to normal even if it was halted.
    if (shouldAbridge && freeMem != 0 && (double) est / freeMem < abridgeThreshold) {
      s_logger.warning("Resuming normal instance collection based on threshold: " + abridgeThreshold + ". Detected approximately " + numInvocations + " invocations consuming approximately " + est
          + " bytes.  Free jvm memory approximately: " + freeMem + " bytes");
      shouldAbridge = false;
      shouldHaltInstances = false;
    } else if (shouldHaltInstances && freeMem != 0 && (double) est / freeMem < haltThreshold) {
      s_logger
          .warning("Resuming abridged instance collection (was halted) based on threshold: " + haltThreshold + ". Detected approximately " + numInvocations + " invocations consuming approximately " + est
              + " bytes.  Free jvm memory approximately: " + freeMem + " bytes");
      shouldHaltInstances = false;
    }
    if (s_logger.isLoggable(Level.FINE)) {
      s_logger.fine("freeMem:" + freeMem + " est:" + est + " est/freeMem:" + (freeMem == 0 ? "Nan" : (double) est / freeMem) + " shouldAbridge:" + shouldAbridge + " abridgeThresh:" + abridgeThreshold
          + " shouldHaltInstances:" + shouldHaltInstances + " haltThresh:" + haltThreshold);
    }

  }

  /*
   * IRefreshConfigurationCallback implementation.
   */

  @Override
  public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {
    // The settings are cast to InstanceSettings; new ratios take effect at the next threshold
    // check, and the mode flags are not changed here.
    IInstanceSettings settings = (InstanceSettings) SingletonManager.getConfigurationManager().getConfiguration(type);
    int abridgeThreshold = settings.getInstanceAbridgedThreshold();
    int haltThreshold = settings.getInstanceHaltThreshold();
    this.abridgeThreshold = abridgeThreshold / 100.0;
    this.haltThreshold = haltThreshold / 100.0;
    if (s_logger.isLoggable(Level.FINE)) {
      s_logger.fine("Refreshed config abridge and halt threshold:" + abridgeThreshold + " haltThresh:" + haltThreshold);
    }
  }

  @Override
  public void removedConfiguration(ConfigurationTypeEnum type) {
    // Do nothing.

  }

  @Override
  public boolean validateConfiguration(ConfigurationTypeEnum type, IConfiguration configuration) {
    // Every instance configuration is accepted without checks.
    return true;
  }

}
