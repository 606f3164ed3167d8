package oracle.apmaas.agent.runtime.instances;

import java.lang.management.ThreadInfo;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ActionDiagnosticCollector;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveThreadInfo;
import oracle.apmaas.agent.runtime.deepdive.SnapshotsCompressionAlgorithmDynamicProperty;
import oracle.apmaas.agent.runtime.deepdive.SystemData;
import oracle.apmaas.agent.runtime.deepdive.ThreadData;
import oracle.apmaas.agent.runtime.deepdive.ThreadInstanceSnapshotController;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveProfiler;
import oracle.apmaas.agent.runtime.handler.ErrorContextManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveRequestInstanceContext;
import oracle.apmaas.common.agentToEngine.deepdive.utility.CustomThreadState;
import oracle.apmaas.common.agentToEngine.instance.CallTypeEnum;
import oracle.apmaas.common.agentToEngine.instance.IInstanceMetaData;
import oracle.apmaas.common.agentToEngine.instance.IInstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.IOperationInvocation;
import oracle.apmaas.common.agentToEngine.instance.InstanceBase;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;
import oracle.apmaas.common.agentToEngine.instance.InstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.OperationTierEnum;
import oracle.apmaas.common.agentToEngine.instance.RawErrorDetailData;
import oracle.apmaas.common.agentToEngine.instance.SamplingReasonEnum;

/**
 * Contains overall instance data(openinv).
 * 
 */
public class AgentInstanceSample extends InstanceBase implements Cloneable {

  /** The id of the current metric agent.  **/
  private ObjectId m_agentId;
  /** The id of the current metric agent version key. */
  private ObjectId m_agentVersKey;
  private AgentOperationInvocation m_rootInvocation;

  InstanceMetaData m_metaData = new InstanceMetaData();
  private IInstanceSnapshots m_exceptionStacks = null;
  private volatile SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> m_exceptionTraceData;

  IInstanceSnapshots m_snapshotData = new InstanceSnapshots();
  private volatile int m_linkCount;
  private volatile boolean sent = false;
  /**
   * Balance of added() and removed() calls. removed() performs cleanup when it reaches 0.
   */
  private volatile int added = 0;
  private long m_cpuConsumed;
  private double m_memoryAllocated = 0;
  private long m_blockedTime;
  private long m_gcOverhead;
  private long m_initialGcOverhead;
  
  /**
   * Keyed by thread id. This map becomes null once the instance completes or its snapshots are
   * finalised.
   */
  public Map<Long, ThreadInstanceSnapshotController> m_threadSnapshotControllerMap = new ConcurrentHashMap<Long, ThreadInstanceSnapshotController>();
  Object m_servletEvent = null;
  public List m_snapshots = new ArrayList();
  private long m_startNanoTime;

  /**
   * Default constructor.
   */
  public AgentInstanceSample() {
    SingletonManager.getInstanceManager().incrementInvocationEstimate(1);
    if (ActionDiagnosticCollector.statusOverhead) {
      m_startNanoTime = System.nanoTime();          
    }
    Trace.track(m_metaData);
    initializeDeepdiveData();
  }

  /**
   * Starts at 1 to count the root invocation.
   */
  private volatile int m_invocationCount = 1;
  private ArrayDeque<AgentOperationInvocation> m_opStack;
  
  protected final static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.METRIC);


  /**
   * Get the instance Id.
   * 
   * @return the unique instance id.
   */
  public String getInstanceId() {
    return m_metaData.getId();
  }

  /**
   * Set the instance Id.
   * 
   * @param instanceId the unique instance id.
   */
  public void setInstanceId(String instanceId) {
    m_metaData.setId(instanceId);
  }

  /**
   * Get the end-to-end instance Id.
   * 
   * @return the unique end-to-end instance id.
   */
  public String getGlobalInstanceId() {
    return m_metaData.getGlobalInstanceId();
  }

  /**
   * Set the end-to-end instance Id.
   * 
   * @param theGlobalInstanceId the unique end-to-end instance id.
   */
  public void setGlobalInstanceId(String theGlobalInstanceId) {
    m_metaData.setGlobalInstanceId(theGlobalInstanceId);
  }

  /**
   * Get the request type id.
   * @return the id of the request type.
   */
  public RepositoryId getRequestTypeId() {
    return m_metaData.getRequestTypeId();
  }

  /**
   * Set the request type Id.
   * 
   * @param requestTypeId the id of the request type.
   */
  public void setRequestTypeId(RepositoryId requestTypeId) {
    m_metaData.setRequestTypeId(requestTypeId);
  }

  /**
   * Get the current agent id.
   * @return the agent id.
   */
  public ObjectId getAgentId() {
    return m_agentId;
  }

  /**
   * Set the current agent id.
   * @param agentId the current agent Id.
   */
  public void setAgentId(ObjectId agentId) {
    m_agentId = agentId;
  }
  /**
   * Get the current agent version key id.
   * @return the id of the current agent version.
   */
  public ObjectId getAgentVersionKeyId() {
    return m_agentVersKey;
  }

  /**
   * Set the current agent version key.
   * @param agentVersKey the current agent version id.
   */
  public void setAgentVersionKey(ObjectId agentVersKey) {
    m_agentVersKey = agentVersKey;
  }
  /**
   * Get the root operation invocation.
   * 
   * @return the root of the direct acyclic graph of the instance operations.
   */
  public IOperationInvocation getRootInvocation() {
    return m_rootInvocation;
  }

  /**
   * Set the root operation invocation.
   * 
   * @param rootInvocation the root of the direct acyclic graph of the instance operations.
   */
  public void setRootInvocation(IOperationInvocation rootInvocation) {
    // The argument must be an AgentOperationInvocation; any other implementation fails the cast.
    m_rootInvocation = (AgentOperationInvocation) rootInvocation;
  }


  /**
   * Set the type of sample return.
   * 
   * @param reason the reason for the sample.
   */
  public void setSampleReason(SamplingReasonEnum reason) {
    m_metaData.setSampleReason(reason);
  }

  /**
   * The amount of appserver time spent in the whole transaction.
   * 
   * @return the total appserver time within this instance.
   */
  public long  getAppserverTime() {
    return m_metaData.getAppserverTime();
  }

  /**
   * Increment the amount of appserver time spent in the whole transaction (implemented here,
   * so not fully thread-safe.
   * 
   * @param invocationTime the appserver time spent to be added to the total appserver time spent in the whole transaction.
   */
  public void addAppserverTime(long invocationTime) {
    m_metaData.addAppServerTime(invocationTime);
    
  }


  /**
   * The amount of database time spent in the whole transaction..
   * 
   * @return the total database time within this instance.
   */
  public long  getDatabaseTime() {
    return m_metaData.getDatabaseTime();
  }

  /**
   * Increment the amount of database time spent in the whole transaction (implemented here,
   * so not fully thread-safe.
   * 
   * @param dbInvocationTime the database time spent to be added to the total database time spent in the whole transaction.
   */
  public void addDatabaseTime(long dbInvocationTime) {
    m_metaData.addDatabaseTime(dbInvocationTime);
  }

  /**
   * The amount of external time spent in the whole transaction..
   * 
   * @return the total external time within this instance.
   */
  public long getExternalTime() {
    return m_metaData.getExternalTime();
  }

  /**
   * Increment the amount of external time spent in the whole transaction (implemented here,
   * so not fully thread-safe.
   * 
   * @param externalTime the external time spent to be added to the total external time spent in the whole transaction.
   */
  public void addExternalTime(long externalTime) {
    m_metaData.addExternalTime(externalTime);    
  }

  /**
   * The number of faults that occured during the transaction.
   * 
   * @return the fault count.
   */
  public int getFaultCount() {
    return m_metaData.getFaultCount();
  }

  /**
   * Increment the number of faults that occured during the transaction.
   * (implemented here,so not fully thread-safe.
   * 
   * @param wasFault whether a fault occurred.
   */
  public void addFault(boolean wasFault) {
    // Only a true argument increments the count, so passing false changes nothing.
    if (wasFault) {
      m_metaData.setFaultCount(getFaultCount() + 1);
    }
  }
  
  public void updateTiers(AgentOperationInvocation completedInvocation, InvocationInfo invocationInfo) {
    // Only JDBC operations count as database time; every other genre, including external calls, is
    // charged to the appserver tier.
    if(OperationGenre.JDBC.equals(invocationInfo.operationGenre)) {
      addDatabaseTime(completedInvocation.getSelfTime());
      completedInvocation.setTier(OperationTierEnum.DATABASE);
    } else {
      addAppserverTime(completedInvocation.getSelfTime());
      completedInvocation.setTier(OperationTierEnum.APPSERVER);
    }
  }

  public static void updateRawTierSummary(InstanceMetaData md, long selfTime, String genre) {
    // Follows the same rule as updateTiers, but applies it to raw metadata.
    if(OperationGenre.JDBC.equals(genre)) {
      md.addDatabaseTime(selfTime);
    } else {
      md.addAppServerTime(selfTime);
    }
  }
  
  public static void updateRawExternalTier(InstanceMetaData md, long selfTime) {
    md.addExternalTime(selfTime);
  }
  
  /**
   * The amount of appserver time spent in the entire end-to-end transaction.
   * 
   * @return the total response time.
   */
  public long getResponseTime() {
    // Response time is the root's link end delta, and it needs the root to be set.
    return m_rootInvocation.getLinkEndDelta();
  }

  /**
   * The associated metadata for this instance.
   * 
   * @return the metadata
   */
  public IInstanceMetaData getMetaData() {
    return m_metaData;
  }

  /**
   * Set the associated metadata for this instance.
   * 
   * @param metaData the metadata
   */
  public void setMetaData(IInstanceMetaData metaData) {
    // The argument must be an InstanceMetaData; any other implementation fails the cast.
    m_metaData = (InstanceMetaData)metaData;
  }

  /**
   * The reason that this instance was sampled.
   * 
   * @return the sampling reason.
   */
  public SamplingReasonEnum getSampleReason() {
    return m_metaData.getSampleReason();
  }


  @Override
  public String toString() {
    return "reason=" + getSampleReason()
      + " globalInstanceId=" + getGlobalInstanceId()
      + " instanceId=" + getInstanceId()
      + " agentId=" + m_agentId
      + " requestTypeId=" + getRequestTypeId()
      + " databaseTime=" + getDatabaseTime()
      + " appServerTime=" + getAppserverTime()
      + " faultCount=" + getFaultCount()
      + " INVOCATIONS=" + m_rootInvocation;
  }

  public void setDatabaseTime(long time) {
    // The metadata exposes only additive updates, so the value is set by adding the difference.
    // For example, a current value of 30 and a target of 50 adds 20, and a target below the
    // current value adds a negative amount.
    m_metaData.addDatabaseTime(time - m_metaData.getDatabaseTime());
    
  }

  public void setAppserverTime(long time) {
    // Sets the value by adding the difference to the current appserver time, as setDatabaseTime
    // does.
    m_metaData.addAppServerTime(time - m_metaData.getAppserverTime());
  }

  public void setExternalTime(long time) {
    // Always throws, so external time can only be increased through addExternalTime.
    throw new IllegalStateException("Not implemented use addExternalTime.");
    
  }

  public void setFaultCount(int numFaults) {
    // Always throws, so faults can only be counted through addFault.
    throw new IllegalStateException("Not implemented use addFault.");
  }

  /**
   * Pushes an operation invocation (a node) to stack
   * @param operationInvocation
   */
  public void startChild(AgentOperationInvocation operationInvocation, String genre) {
    // The stack is created only on the first child, with the root pushed first so that child
    // attaches under the root. Until then endChild and currentChild return the root itself.
    if (m_opStack == null) {
      m_opStack = new ArrayDeque<AgentOperationInvocation>();
      // Ensure root is top of stack
      m_opStack.push(m_rootInvocation);
    }
    
    AgentOperationInvocation parent = m_opStack.peek();
    if (parent != null) {
      parent.addChild(operationInvocation);
    }
    // Async children are attached to the current parent but never pushed. Later children therefore
    // still attach to the same parent, and endChild never pops an async child.
    if (operationInvocation.getCallType().equals(CallTypeEnum.ASYNC) != true) {
      m_opStack.push(operationInvocation);
    }
    m_invocationCount++;
    
    // m_invocationCount starts at 1 for the root, so after the increment (m_invocationCount - 1)
    // is the number of children started so far. With UPDATE_EVERY_X_INVOCATIONS of 100, the global
    // estimate grows by 100 when the 100th, 200th and later children start. The constructor
    // already added 1 for the root.
    if ((m_invocationCount - 1) % SingletonManager.getInstanceManager().UPDATE_EVERY_X_INVOCATIONS == 0) {
      SingletonManager.getInstanceManager().incrementInvocationEstimate(SingletonManager.getInstanceManager().UPDATE_EVERY_X_INVOCATIONS);
    }
    // The count includes the root, so with maxInvocations of 1000 the 999th child makes the
    // instance abridged. Once set, nothing in startChild clears the flag.
    if (m_invocationCount >= SingletonManager.getInstanceManager().maxInvocations.value) {
      isAbridged = true;
    }

    initializeChildDeepdiveData(operationInvocation, genre);
  }

  /**
   * Pops an operation invocation (a node) from stack.Also does the End Task for Deepdive data from this operation
   * @return
   */
  public AgentOperationInvocation endChild() {
    if (m_opStack == null) {
      return m_rootInvocation;
    }
    AgentOperationInvocation operationInvocation = m_opStack.pop();
    computeChildDeepdiveData(operationInvocation);
    return operationInvocation;
  }

  /**
   * Peeks an operation invocation (a node) from stack
   * @return the current operation invocation
   */
  public AgentOperationInvocation currentChild() {
    if (m_opStack == null) {
      return m_rootInvocation;
    }
    return m_opStack.peek();
  }

  /**
   * Increment the number of link count on instance.
   */
  public void incrementLinkCount() {
    m_linkCount += 1;
    
  }

  /**
   * Get the count of the number of link invocations in this instance.
   * 
   * @return the number of link invocations in this instance
   */
  public int getLinkCount() {
    return m_linkCount;
  }


  public int getInvocationCount() {
    // running count maintained in startChild
    return m_invocationCount;
  }

  /**
   * Complete the processing of this instance.
   */
  public void complete() {
    // The end time is the root's link start plus its end delta. For example, a start of 1000 and a
    // delta of 250 gives 1250.
    m_metaData.setStartTime(m_rootInvocation.getLinkStartTime());
    m_metaData.setEndTime(m_rootInvocation.getLinkStartTime() + m_rootInvocation.getLinkEndDelta());
    m_metaData.setEndedInFault(m_rootInvocation.getIsFault());
    m_metaData.setLinkCount(m_linkCount);
    // update for single hop invocations / 
    if (m_invocationCount == 1 && m_linkCount == 0 && m_rootInvocation != null && m_rootInvocation.hasChild() == false) {
      isAbridged = false;
    }
    m_metaData.setIsAbridged(isAbridged);
      // m_startNanoTime is non-zero only when overhead tracking was on at construction, so
      // overhead is recorded only for those instances.
      if (m_startNanoTime > 0) {
      // collect overhead metrics here.
      ObservationMetricCollector.addOverhead("app", System.nanoTime() - m_startNanoTime);
    }

    // The Deepdive metadata is finalised before the servlet JFR event is ended.
    updateInstanceDeepdiveMetadata();
    SingletonManager.getApmJFREventHandler().endEvent(m_servletEvent);
  }
  public void markSent() {
    sent = true;
    doEndDeepdiveOperations();
  }

  public boolean sent() {
    return sent;
  }
  public void added() {
    added++;
  }
  public void removed() {
    added--;
    // The cleanup runs only when the add/remove balance falls to exactly 0, and only while
    // Deepdive or the profiler is active.
    if (added == 0 && isDeepdiveOrProfilerCollectionRequired()) {
      // clean up data we may still be holding on a per thread basis to prevent any leaks
      Map<Long, ThreadInstanceSnapshotController> map = m_threadSnapshotControllerMap;
      // The map is set to null once the instance completes or its snapshots are finalised, so it
      // may already be gone here.
      if (map != null) {
        map.remove(m_rootInvocation.getThreadId());
      }
      // Whatever snapshot data was built so far is discarded and replaced by an empty holder.
      m_snapshotData = new InstanceSnapshots();
      
    }
  }
  public boolean released() {
    // This is also true before any call to added().
    return added <= 0;
  }
  
  private boolean isAbridged = false;
  public boolean getIsAbridged() {
    // A global abridge request sets the flag permanently; this getter never clears it.
    if (SingletonManager.getInstanceManager().shouldAbridge()) {
      isAbridged = true;
    }
    return isAbridged;
  }
  public void setIsAbridged(boolean newValue) {
    isAbridged = newValue;
  }

 
  /**
   * Returns the error detail data for this instance
   * @return error detail data
   */
  public IInstanceSnapshots getErrorDetailData() {
    return m_exceptionStacks;
  }
  
  /**
   * The exception data still in raw part of instance.
   * @param exceptionStacks
   */
  public void setErrorDetailData(IInstanceSnapshots exceptionStacks) {

    m_exceptionStacks = exceptionStacks;
  }
  private boolean dropped = false;
  public boolean isDropped() {
    // A global halt marks the instance dropped permanently, and setDropped also finalises the
    // Deepdive metadata.
    if (SingletonManager.getInstanceManager().shouldHaltInstances()) {
      setDropped(true);
    }
    return dropped;
  }
  public void setDropped(boolean dropped) {
    this.dropped = dropped;
    if (dropped) {
      //updating Deepdive meta data for any dropped instance
      updateInstanceDeepdiveMetadata();
    }
  }
  
  private volatile int droppedCallLevel = 0;
  public int getDroppedCallLevel() {
    return droppedCallLevel;
  }
  public boolean isStepToUpdate() {
    // True only while no dropped call level is recorded.
    return droppedCallLevel == 0;
  }
  public void setDroppedCallLevel(int droppedCallLevel) {
    this.droppedCallLevel = droppedCallLevel;
  }
  
  /**
   * Set the execution context id.
   * 
   * @param ecid the unique exectution context id (ecid)
   */
  public void setEcid(String ecid) {
    m_metaData.setEcid(ecid);    
  }


  @Override
  protected Object clone() throws CloneNotSupportedException {
    AgentInstanceSample iSample = (AgentInstanceSample)super.clone();
    // The copy's root is replaced with a clone of this root rather than sharing the original root
    // reference.
    AgentOperationInvocation agentOperationInvocation = new AgentOperationInvocation();
    iSample.m_rootInvocation = agentOperationInvocation;
    agentOperationInvocation = (AgentOperationInvocation) m_rootInvocation.clone();
    iSample.setRootInvocation(agentOperationInvocation);
    iSample.setAgentVersionKey( getAgentVersionKeyId());
    iSample.setGlobalInstanceId( getGlobalInstanceId());
    iSample.setAgentId( getAgentId());
    iSample.setAppserverTime(getAppserverTime());
    iSample.setDatabaseTime(getDatabaseTime());
    return iSample;
  }
  /**
   * Serialize and compress the error contexts and store compressed data in this instance's exception Stack object.
   */
  public void serializeAndCompressErrorContext() {
    try {
      ErrorContextManager ecm = SingletonManager.getErrorContextManager();
      m_exceptionStacks = ecm.serializeAndCompressErrorContext(m_exceptionTraceData, m_metaData, m_rootInvocation);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      s_logger.log(Level.WARNING, "Failure compressing and serializing error context", t);
    }
  }
  /**
   * Get the exception data
   * @return exception trace data
   */
  public SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> getRawExceptionTraceData() {
    return m_exceptionTraceData;
  }

  /**
   * Set Raw exception data
   * @param _exceptionTraceData exception trace data
   */
  public void setRawExceptionTraceData(SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> _exceptionTraceData) {
    this.m_exceptionTraceData = _exceptionTraceData;
  }
  
  private void initializeDeepdiveData()
  {
    if (isDeepdiveOrProfilerCollectionRequired())
    { 
        long threadId = Thread.currentThread().getId();
        m_threadSnapshotControllerMap.put(threadId,new ThreadInstanceSnapshotController());
        // This is the baseline from which updateInstanceDeepdiveMetadata computes the instance's
        // GC overhead.
        m_initialGcOverhead =  SystemData.getGcOverhead();

        //Adding the Instance to Active Deepdive Instances map
        if(SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled())
        {
          // A weak reference is used so that the active-instance queue does not by itself keep
          // this instance reachable.
          SingletonManager.getDeepdiveActiveThreadHandler().addToActiveInstanceQueue(new WeakReference<AgentInstanceSample>(this));  
          if (s_logger.isLoggable(Level.FINER))
          {
            s_logger.log(Level.FINER, "Operation started,  added thread : " +threadId + " for Deepdive Snapshot collection at time : " +System.currentTimeMillis());
          }
        }    
    }
  }

  private boolean isDeepdiveOrProfilerCollectionRequired()  {
     return (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled())||(SingletonManager.getDeepdiveProfiler().isProfilerRunning()); 
  }
  public boolean addToProfilerInstanceContextQueue(String operationName)  {
    // The servlet JFR event is started even when the profiler is not running. In that case no
    // context is built and false is returned.
    m_servletEvent = SingletonManager.getApmJFREventHandler().startEvent(OperationGenre.SERVLET, operationName);
    DeepdiveProfiler dp = SingletonManager.getDeepdiveProfiler();
    if (dp.isProfilerRunning())
    {
      String instanceId = getInstanceId();
      // The root's link start time is passed for both time arguments of the context.
      deepdiveRequestInstanceContext = new DeepdiveRequestInstanceContext(operationName, m_rootInvocation.getLinkStartTime(), instanceId, m_rootInvocation.getLinkStartTime());
      return dp.addToActiveInstanceQueue(new WeakReference<AgentInstanceSample>(this));
    }
    return false;

  }
  private void initializeChildDeepdiveData(AgentOperationInvocation operationInvocation, String genre)
  {
    // A JFR event is started for every child, whether or not Deepdive or the profiler is active.
    operationInvocation.m_jfrEvent = SingletonManager.getApmJFREventHandler().startEvent(genre, "");
    if (isDeepdiveOrProfilerCollectionRequired())
    {
      long threadId = Thread.currentThread().getId();
      operationInvocation.setThreadId(threadId);
      // register the thread on its first child call
      Map<Long, ThreadInstanceSnapshotController> map = m_threadSnapshotControllerMap;
      // Only the first child on a thread not yet in the map gets ThreadDeepdiveData. The
      // constructing thread is registered in initializeDeepdiveData, so children on that thread
      // get none until its entry is removed.
      if (map != null && map.get(threadId) == null) {

        map.put(threadId,new ThreadInstanceSnapshotController());
        operationInvocation.m_deepdive = new ThreadDeepdiveData(threadId);
        operationInvocation.m_deepdive.initialize();             
      }
    }

  }

  /**
   * Does the end task for Deepdive data collection for current operation.
   */
  public void computeChildDeepdiveData(AgentOperationInvocation operationInvocation)
  {
    if (operationInvocation.m_deepdive!=null)
    {
      operationInvocation.m_deepdive.computeThreadResources();
      updateInstanceDeepdiveData(operationInvocation.m_deepdive);
      // clean up data we may still be holding on a per thread basis to prevent any leaks
      Map<Long, ThreadInstanceSnapshotController> map = m_threadSnapshotControllerMap;
      if (map != null) {
        // Removing the thread entry lets a later child on the same thread register and collect
        // resources again.
        map.remove(operationInvocation.getThreadId());
      }
      operationInvocation.m_deepdive = null;
    }

  }
  private void updateInstanceDeepdiveMetadata()
  {
    // The map is cleared first so that children started after completion no longer register
    // threads or get per-thread Deepdive data.
    m_threadSnapshotControllerMap = null;
    if((isDeepdiveOrProfilerCollectionRequired()))
    {
      // GC overhead is reported as the growth since construction, measured from the baseline taken
      // in initializeDeepdiveData.
      m_gcOverhead = SystemData.getGcOverhead()-m_initialGcOverhead;
    }
    if(SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled())
    {
      if(m_rootInvocation.m_deepdive!=null)
      {
        m_rootInvocation.m_deepdive.computeThreadResources();
        updateInstanceDeepdiveData(m_rootInvocation.m_deepdive);
      }

      // m_cpuConsumed is divided by 1,000,000 using integer division, e.g. 2,500,000 becomes 2.
      // Memory is divided by 1024*1024, e.g. 3,145,728 becomes 3.0.
      m_metaData.setInstanceCpu(m_cpuConsumed/1000000);
      m_metaData.setInstanceMemory(m_memoryAllocated/(double)(1024*1024));
      m_metaData.setInstanceBlockedTime(m_blockedTime);                 
      m_metaData.setGcOverhead(m_gcOverhead);  
      m_metaData.setTotalSnapshots(m_snapshots.size());  
    }
    if(SingletonManager.getDeepdiveProfiler().isProfilerRunning())
    {
      if (deepdiveRequestInstanceContext!=null)
      {
        deepdiveRequestInstanceContext.endTime = m_metaData.getEndTime();
        deepdiveRequestInstanceContext.cpuConsumed = m_cpuConsumed/1000000;
        deepdiveRequestInstanceContext.memoryConsumed =  m_memoryAllocated/(double)(1024*1024);
        deepdiveRequestInstanceContext.gcOverHead = m_gcOverhead;
        deepdiveRequestInstanceContext.faultCount = m_metaData.getFaultCount();
        deepdiveRequestInstanceContext.exceptionTraceData = m_exceptionTraceData;  
        deepdiveRequestInstanceContext.requestTypeId = m_metaData.getRequestTypeId().toString();
        deepdiveRequestInstanceContext.completed = true;

      }

    }
  }
  private void updateInstanceDeepdiveData(ThreadDeepdiveData deepdive)
  {
    if(deepdive!=null)
    {
      // Readings of zero or below add nothing, so only positive values are summed into the
      // instance totals.
      m_cpuConsumed += deepdive.m_cpuConsumed>0 ? deepdive.m_cpuConsumed : 0;
      m_memoryAllocated += deepdive.m_memoryAllocated>0 ? deepdive.m_memoryAllocated : 0;
      m_blockedTime += deepdive.m_blockedTime>0 ? deepdive.m_blockedTime : 0;
    }
  }

  DeepdiveRequestInstanceContext deepdiveRequestInstanceContext = null;
  /**
   * Ends all Deepdive collections for this instance and compresses the snapshots into the instance.
   * Does nothing if no snapshots are present.
   * <p>
   */

  public void doEndDeepdiveOperations()
  {
    m_threadSnapshotControllerMap = null;
    if (SingletonManager.getDeepdiveGlobalConfigurations().isDeepdiveEnabled())
    {

      try
      {
        if(m_snapshots==null)
        {
          return;
        }
        // m_snapshots is checked again inside the lock so that only one caller compresses. Any
        // later caller finds it null and leaves the compressed data as it is.
        synchronized (this)
        {
          if (m_snapshots!=null)
          {            
            //Get and set Thread stateDistribution metric data
            m_metaData.setInstanceThreadStateDistribution(getThreadStateDistribution(m_snapshots));

            //Compress Snapshots as per dynamic properties
            long startTime = 0;
            long startMemory = 0;
            if (s_logger.isLoggable(Level.FINER))
            {
              startMemory = ThreadData.getThreadMemoryAllocation(Thread.currentThread().getId());
              startTime = System.nanoTime();

            }

            // FINER logging only measures time and memory around the compression step and does not
            // change its result.
            SnapshotsCompressionAlgorithmDynamicProperty compressionAlgorithm = SingletonManager.getDeepdiveGlobalConfigurations().m_snapshotsCompressionAlgorithmDynamicProperty;

            String optimizedSnapshots = SingletonManager.getDeepdiveSnapshotCompressor().getOptimizedSnapshots(m_snapshots,compressionAlgorithm.getValue());
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, " Snapshot compression time (nanoseconds) : " +(System.nanoTime()-startTime));
              s_logger.log(Level.FINER, " Snapshot compression memory used (KB) : " +(ThreadData.getThreadMemoryAllocation(Thread.currentThread().getId())-startMemory)/1024);

            }

            m_snapshotData.setCompressionAlgorithmUsed(compressionAlgorithm.getValue().getName());
            m_snapshotData.setCompressedDataSize(optimizedSnapshots.length());
            m_snapshotData.setCompressedSnapshots(optimizedSnapshots);

            //Release the raw snapshots for garbage collection
            m_snapshots=null;
          }
        }
      }
      catch(Exception e)
      {
        // On failure m_snapshots is kept and the compressed size stays as before. With a size of
        // 0, getSnapshotData will try the compression again on its next call.
        s_logger.log(Level.WARNING," Failed to compress Deepdive snapshot data, this may cause some instances not having snapshot data", e);
      }

    }
  }

  /**
   * gets the Distribution of various thread states based on the periodic thread snapshots in an instance
   *
   * 
   * @return Map of Thread state vs number of times thread found in that state
   */
  private Map<CustomThreadState.STATE,Integer> getThreadStateDistribution(List snapshots) {

    Map<CustomThreadState.STATE,Integer> stateCountMap = new HashMap<CustomThreadState.STATE,Integer>();

    if (snapshots!=null && snapshots.size()>0)
    {
      Iterator itr = m_snapshots.iterator();

      while (itr.hasNext())
      {
        // Each snapshot entry is an Object[] holding a ThreadInfo at index 1. Entries whose
        // ThreadInfo is null are neither converted nor counted.
        Object[] obj = (Object[]) itr.next();

        ThreadInfo info = (ThreadInfo) obj[1];
        if (info!=null)
        {
          CustomThreadState.STATE state  = CustomThreadState.getThreadEnhancedState(info.getThreadState(), info.getStackTrace());
          obj [1]= new DeepdiveThreadInfo(info,state);

          // Counts per state. For example, three entries in one state and one in another yield
          // counts of 3 and 1.
          if (stateCountMap.get(state)!=null)
          {
            int count = stateCountMap.get(state);
            count++;
            stateCountMap.put(state,count);
          }
          else
          {
            stateCountMap.put(state,1);
          }
        }
     }
    
   }
   return stateCountMap;
  }


  public IInstanceSnapshots getSnapshotData() {
    // Compresses on demand when snapshots exist but no compressed data has been produced yet.
    if (m_snapshotData.getCompressedDataSize() == 0 && m_snapshots!=null && m_snapshots.size()>0)
    {
        doEndDeepdiveOperations();
    }
    return m_snapshotData;
  }


  public void setSnapshotData(IInstanceSnapshots snapshotData) {
    m_snapshotData = snapshotData;
  }

  public List getSnapshots() {

    return m_snapshots;
  }
  public void setCpuConsumed(Long cpuConsumed) {
    this.m_cpuConsumed = cpuConsumed;
  }
  public void setMemoryAllocated(Double memoryAllocated) {
    this.m_memoryAllocated = memoryAllocated;
  }
  public void setGcOverhead(Long gcOverhead) {
    this.m_gcOverhead = gcOverhead;
  }
  public void setExceptionTraceData(SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> exceptionTraceData) {
    this.m_exceptionTraceData = exceptionTraceData;
  }
  public DeepdiveRequestInstanceContext getDeepdiveRequestInstanceContext() 
  {
    return deepdiveRequestInstanceContext;
  }
}
