/*
 * Holds one captured call in an invocation tree as an agent-side record: it stores absolute link
 * and operation timestamps and computes the int deltas the base class exposes by subtracting the
 * link start time. The delta setters throw, so callers must set absolute times instead. Children
 * are added one at a time through a synchronized add that creates the list on first use. Besides
 * timing, it carries the operation id, fault flag, tier, call type, called instance id, SQL id and
 * JSON field data. It can also copy the SQL id from a JDBC invocation and end a pending JFR event.
 */
package oracle.apmaas.agent.runtime.instances;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.instance.CallTypeEnum;
import oracle.apmaas.common.agentToEngine.instance.IOperationInvocation;
import oracle.apmaas.common.agentToEngine.instance.OperationInvocationBase;
import oracle.apmaas.common.agentToEngine.instance.OperationTierEnum;

/**
 * 
 * Agent facing version of {@link IOperationInvocation}. It keeps absolute times and derives the deltas from them.
 * 
 */

public class AgentOperationInvocation extends OperationInvocationBase implements Cloneable
{
  /**
   * Absolute start of the link; every delta getter subtracts this value, so it must be set before
   * the deltas are read.
   */
  private long m_linkStartTime;

  private long m_linkEndTime;

  /**
   * Absolute operation start; zero means unset, and getOpStartDelta then reports 0.
   */
  private long m_opStartTime;

  /**
   * Absolute operation end; zero means unset, and getOpEndDelta then falls back to the link end
   * delta.
   */
  private long m_opEndTime;

  private int m_selfTime;

  private RepositoryId m_operationId;

  private boolean m_isFault;

  private String m_calledInstId;

  private String m_additionalInfo;

  private String m_sqlId;

  /**
   * Pending JFR event for this invocation, if one was started; populateSqlIdAndApmJFREvents ends
   * it through the shared JFR event handler.
   */
  public Object m_jfrEvent;

  private OperationTierEnum m_tier = OperationTierEnum.UNKNOWN;

  private CallTypeEnum m_callType = CallTypeEnum.SYNC;

  /**
   * Null until the first addChild, so getChildren returns null for a leaf; hasChild tests for
   * children without a null check by the caller.
   */
  private List<IOperationInvocation> m_children;
  
  private String m_fieldsJson;

  private  Map<String, Map<String, String>> tempFieldsJson;
  
  public ThreadDeepdiveData m_deepdive;

  @Override
  public List<IOperationInvocation> getChildren()
  {
    return m_children;
  }

  public void addChild(IOperationInvocation child)
  {
    // Locking on this instance keeps concurrent adds from both creating the list or losing an
    // element; getChildren and hasChild read without the lock.
    synchronized (this) {
      if (m_children == null)
        m_children = new ArrayList<IOperationInvocation>();

      m_children.add(child);
    }
  }

  public boolean hasChild()
  {
    return m_children != null && m_children.size() > 0;
  }

  public void setChildren(List<IOperationInvocation> children)
  {
    // The list is created and grown only through addChild, so replacing it wholesale is refused.
    throw new IllegalStateException("Not implemented use addChild.");
  }

  @Override
  public RepositoryId getOperationId()
  {
    return m_operationId;
  }

  /**
   * Set the operation that this invocation was captured for.
   * 
   * @param theId
   */
  public void setOperationId(RepositoryId theId)
  {
    m_operationId = theId;
  }

  @Override
  public long getLinkStartTime()
  {
    return m_linkStartTime;
  }

  public long getLinkEndTime()
  {
    return m_linkEndTime;
  }

  public void setLinkStartTime(long startTime)
  {
    m_linkStartTime = startTime;
  }

  public void setLinkEndTime(long endtime)
  {
    m_linkEndTime = endtime;
  }

  public void setOpStartTime(long value)
  {
    m_opStartTime = value;

  }

  public void setOpEndTime(long value)
  {
    m_opEndTime = value;

  }

  public void setOpStartDelta(int opStartTimeDelta)
  {
    // The start delta is always derived from the absolute times, so setting it directly is
    // rejected; the other delta setters follow the same rule.
    throw new IllegalStateException("Use setOpStartTime with AgentOperationInvocation.");

  }

  public void setOpEndDelta(int opEndTimeDelta)
  {
    throw new IllegalStateException("Use setOpEndTime with AgentOperationInvocation.");

  }

  public int getOpStartDelta()
  {
    // Example: link start 1000 and op start 1015 give 15, while an unset op start gives 0 rather
    // than -1000.
    return m_opStartTime != 0 ? (int) (m_opStartTime - m_linkStartTime) : 0;

  }

  public int getOpEndDelta()
  {
    // With link start 1000, link end 1040 and no op end, this returns the link end delta 40; with
    // op end 1030 it returns 30.
    return m_opEndTime != 0 ? (int) (m_opEndTime - m_linkStartTime) : getLinkEndDelta();

  }

  @Override
  public int getLinkEndDelta()
  {
    // The long difference is cast to int, so the delta is meaningful only while it fits in an int.
    return (int) (m_linkEndTime - m_linkStartTime);
  }

  public void setLinkEndDelta(int endDelta)
  {
    throw new IllegalStateException("Use setLinkEndTime with AgentOperationInvocation.");

  }

  /**
   * Set the amount of time on this node which is not overlapped by children nodes.
   * 
   * @param selfTime
   */
  public void setSelfTime(int selfTime)
  {
    m_selfTime = selfTime;
  }

  /**
   * Get the amount of time on this node which is not overlapped by children nodes.
   */
  public int getSelfTime()
  {
    return m_selfTime;
  }

  @Override
  public boolean getIsFault()
  {
    return m_isFault;
  }

  public void setIsFault(boolean isFault)
  {
    this.m_isFault = isFault;
  }

  public String getAdditionalInfo()
  {
    return m_additionalInfo;
  }

  public void setAdditionalInfo(String info)
  {
    this.m_additionalInfo = info;
  }

  public String getCalledInstanceId()
  {
    return m_calledInstId;
  }

  public void setCalledInstanceId(String calledInstId)
  {
    this.m_calledInstId = calledInstId;
  }

  public void setTier(OperationTierEnum tier)
  {
    this.m_tier = tier;
  }

  public void setCallType(CallTypeEnum type)
  {
    this.m_callType = type;
  }

  public OperationTierEnum getTier()
  {
    return this.m_tier;
  }

  public CallTypeEnum getCallType()
  {
    return m_callType;
  }

  public void setSqlId(String sqlId)
  {
    this.m_sqlId = sqlId;
  }

  public String getSqlId()
  {
    return m_sqlId;
  }

  public String getFieldsJson()
  {
    return m_fieldsJson;
  }

  public void setFieldsJson(String json)
  {
    m_fieldsJson = json;
  }

  public Map<String, Map<String, String>> getTempFieldsJson()
  {
    return tempFieldsJson;
  }

  public void setTempFieldsJson(Map<String, Map<String, String>> map)
  {
    this.tempFieldsJson = map;
  }

  @Override
  public String toString()
  {
    String invocationDetails = "operationName=" + " operationId=" + m_operationId + " calledInstId=" + m_calledInstId + " additionalInfo=" + m_additionalInfo + " isFault=" + m_isFault + " callType="
        + m_callType.toString() + " tier=" + m_tier.toString() + " startTime=" + m_linkStartTime + " endTime=" + m_linkEndTime;
    StringBuilder builder = new StringBuilder(invocationDetails);

    // Children are rendered recursively inside brackets, each followed by a comma; the bracket
    // part is omitted when no child was ever added.
    if (m_children != null) {
      builder.append('[');
      for (IOperationInvocation operation : m_children) {
        builder.append(operation.toString()).append(',');
      }
      builder.append(']');
    }
    return builder.toString();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {

    // Delegates to the base class clone; this method copies nothing else itself, including the
    // children list.
    return super.clone();
  }

  /**
   * Copy the sqlId from a JDBC InvocationInfo and end the pending apm Jfr event, if any.
   * 
   * @param invInfo
   */

  public void populateSqlIdAndApmJFREvents(InvocationInfo invInfo) {
    // Keeps the first SQL id seen: a later JDBC invocation does not replace an id already set, and
    // non-JDBC invocations leave it untouched.
    if (invInfo instanceof JdbcInvocationInfo && m_sqlId == null) {
      setSqlId(((JdbcInvocationInfo) invInfo).sqlId);
    }
    if (m_jfrEvent != null) {
      // The event is ended with the invocation's operation name as its label.
      SingletonManager.getApmJFREventHandler().endEvent(m_jfrEvent, invInfo.operationName);
    }
  }


}
