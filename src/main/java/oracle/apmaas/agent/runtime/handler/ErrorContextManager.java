/*
 * Builds the error-context payload for one operation instance. Each queued raw error record is
 * written as labelled lines (details id, type, message, code and, within limits, stack frames)
 * into a reused text buffer, which is then compressed or left plain and wrapped in an
 * InstanceSnapshots object. Stack frames are capped per instance and per one-minute window, and
 * the window counters persist across calls on the same manager. The method also marks the metadata
 * when the root invocation's error details id is among the records. Both StringBuilders and the
 * window counters are fields that every call reuses.
 */
package oracle.apmaas.agent.runtime.handler;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.deepdive.SnapshotsCompressionAlgorithmDynamicProperty;
import oracle.apmaas.agent.runtime.instances.AgentOperationInvocation;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.ThreadStackUtil;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.agentToEngine.instance.IInstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;
import oracle.apmaas.common.agentToEngine.instance.InstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.RawErrorDetailData;

public class ErrorContextManager
{
  protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.METRIC);


  /**
   * Default of 5 stack traces serialized per instance.
   */
  private final DynamicPropertyInt                        m_numStacksPerInstance                  = new DynamicPropertyInt(
                                                                                                                               "oracle.apmaas.agent.handler.maxStacksPerInstance",
                                                                                                                               5);
  /**
   * Default of 32 stack traces per one-minute window, counted across every instance this manager
   * serializes.
   */
  private final DynamicPropertyInt                        m_numStacksPerMinute                    = new DynamicPropertyInt(
                                                                                                                               "oracle.apmaas.agent.handler.stacksPerMinute",
                                                                                                                               32);
  /**
   * Start of the current one-minute window; it is reset when more than 60000 ms have passed.
   */
  private volatile long                                   m_stacksBucketTimestampStart            = System.currentTimeMillis();
  /**
   * Stack traces written in the current window; it only grows when frames are actually appended.
   */
  private volatile int                                    m_numStacksThisBucket                   = 0;

  /**
   * Read on each call; a null value falls back to best-speed deflate.
   */
  private final SnapshotsCompressionAlgorithmDynamicProperty m_errorCompressionAlgorithm          = new SnapshotsCompressionAlgorithmDynamicProperty(
                                                                                                                                                   "oracle.apmaas.agent.error.snapshotCompressionAlgorithm",
                                                                                                                                                   Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED);

  /**
   * Label prefixes, one per line of each record in the payload.
   */
  private static final String ERROR_TYPE = "errorType:";
  private static final String ERROR_MESSAGE = "errorMessage:";
  private static final String ERROR_CODE = "errorCode:";
  private static final String ERROR_DETAILS_ID = "errorDetailsId:";
  
  
  /**
   * Holds the whole payload and is cleared at the start of each call that has records;
   * _errorFrameBuffer holds the frames of a single error.
   */
  private final StringBuilder                             _errorStackBuffer                       = new StringBuilder();
  private final StringBuilder                             _errorFrameBuffer                       = new StringBuilder();


  
  /**
   * Returns null when error-context collection is off, the soft reference is null or cleared, the
   * queue is empty, or nothing was written.
   */
  public IInstanceSnapshots serializeAndCompressErrorContext(SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> exceptionTraceData,
                                                             InstanceMetaData metaData,
                                                             AgentOperationInvocation rootInvocation)
  {
    IInstanceSnapshots exceptionStacks = null;
    if (InvocationInfo.s_collectErrorContext.value)
    {
      
      // start a new per-minute stack budget once a minute has passed
      long curTime = System.currentTimeMillis();
      // Strictly greater, so a call exactly 60000 ms after the window start stays in the old
      // window; with a start of 0, a call at 60001 resets the count to 0.
      if ((curTime - m_stacksBucketTimestampStart) > 60000)
      {
        m_stacksBucketTimestampStart = curTime;
        m_numStacksThisBucket = 0;
      }
      if ((exceptionTraceData != null) && (exceptionTraceData.get() != null)
          && (exceptionTraceData.get().size() > 0))
      {
        _errorStackBuffer.setLength(0);

        // The referent is read again and rechecked because the garbage collector may clear a soft
        // reference between calls to get().
        ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData = exceptionTraceData.get();

        if (rawTraceData != null)
        {
          // write stack traces into buffer
          boolean foundRoot = serializeRawErrorContext(rawTraceData, _errorStackBuffer, m_numStacksPerInstance.value, rootInvocation);
          if (foundRoot)
          {
            // Only ever set to true here; the flag is never cleared by this method.
            metaData.setEndFaultDetailsAvailable(true);
          }

          String compressedExceptionStack = null;

          Compression.CompressionAlgorithm compressionAlgo = m_errorCompressionAlgorithm.getValue();

          if (_errorStackBuffer.length() > 0)
          {
            if (compressionAlgo == null)
            {
              compressionAlgo = Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED;
            }

            switch (compressionAlgo)
            {
              case JAVA_DEFLATER_BEST_SPEED:
                compressedExceptionStack = Compression.compressWithDeflaterBestSpeed(_errorStackBuffer);
                break;
              case NO_COMPRESSION:
                compressedExceptionStack = _errorStackBuffer.toString(); // no compression - send uncompressed string
                break;
              default:
                break;
            }

            exceptionStacks = new InstanceSnapshots();
            // The recorded size is the character length of the resulting string.
            exceptionStacks.setCompressedDataSize(compressedExceptionStack.length());
            exceptionStacks.setCompressedSnapshots(compressedExceptionStack);
            // Records the algorithm actually applied, including the best-speed fallback.
            exceptionStacks.setCompressionAlgorithmUsed(compressionAlgo.getName());
        }
          else
          {
            exceptionStacks = null;
          }

        }
      }
    }

    return exceptionStacks;
  }



  /**
   * Writes every record's header lines regardless of the caps. It returns whether any record's
   * details id equals the root invocation's. The ConcurrentLinkedQueue iterator is weakly
   * consistent, so records added during iteration may or may not appear.
   */
  private boolean serializeRawErrorContext(ConcurrentLinkedQueue<RawErrorDetailData> rawTraceData, StringBuilder stackBuffer,
      int maxStacks, AgentOperationInvocation rootInvocation)
  {
    boolean foundRootDetailsId = false;
    if (rawTraceData != null)
    {

      int numStacks = 0;
      Iterator<RawErrorDetailData> iter = rawTraceData.iterator();

      while (iter.hasNext())
      {
        RawErrorDetailData datum = iter.next();
        
        stackBuffer.append(ERROR_DETAILS_ID);
        String errorDetailsId = datum.getErrorDetailsId();
        // A null id is appended as the text "null" and never matches the root.
        stackBuffer.append(errorDetailsId);
        if(errorDetailsId != null && rootInvocation != null && errorDetailsId.equals(rootInvocation.getErrorDetailsId()))
        {
          foundRootDetailsId = true;
        }
        stackBuffer.append("\n");
        
        String errorType = datum.getErrorType();
        String errorMessage = datum.getErrorMessage();
        String errorCode = datum.getErrorCode();
        String[] phpFrames = null;
        if(datum.getPhpException()!= null)
        {
          String phpStackTrace = datum.getPhpException();
          // The whole split array, first line included, is later passed on as frames, while the
          // first line also replaces the record's own error type.
          phpFrames = phpStackTrace.split("\n");
          errorType = phpFrames[0];
        }
        stackBuffer.append(ERROR_TYPE);
        // Newlines become spaces so each field stays on one line of the payload; a null value is
        // appended as "null".
        stackBuffer.append(errorType != null ? errorType.replace("\n", " ") : null);
        stackBuffer.append("\n");
        stackBuffer.append(ERROR_MESSAGE);
        stackBuffer.append(errorMessage != null ? errorMessage.replace("\n", " ") : null);
        stackBuffer.append("\n");
        stackBuffer.append(ERROR_CODE);
        stackBuffer.append(errorCode != null ? errorCode.replace("\n", " ") : null);
        stackBuffer.append("\n");
        
        
        Throwable faultThrowable = datum.getThrowable();
        
        // Both caps must have room. With maxStacks 5 and six records carrying throwables, the
        // sixth still gets its header lines but no frames.
        if (numStacks < maxStacks && m_numStacksThisBucket < m_numStacksPerMinute.value)
        {
          // Cleared per record so a record only contributes frames it produced itself.
          _errorFrameBuffer.setLength(0);
          // A Throwable takes precedence over PHP frames when a record has both.
          if(faultThrowable != null)
          {
            // serialize the stack frames
            StackTraceElement[] frames = faultThrowable.getStackTrace();
            if (frames != null)
            {
              ThreadStackUtil.serializeErrorStackFrames(frames, _errorFrameBuffer);
            }
          }
          else if(phpFrames != null)
          {
            ThreadStackUtil.serializePhpErrorStackFrames(phpFrames,_errorFrameBuffer);
          }
          // Records that yield no frames do not use up either budget.
          if (_errorFrameBuffer.length() > 0)
          {
            stackBuffer.append("stackFrames:");
            stackBuffer.append(_errorFrameBuffer);
            stackBuffer.append("\n");
            numStacks++;
            m_numStacksThisBucket++;
          }
        }
        else if(faultThrowable != null || phpFrames != null)
        {
          if (s_logger.isLoggable(Level.FINER))
          {
            // When both caps are exhausted, the per-instance cap is the one reported.
            if (numStacks >= maxStacks)
            {
              s_logger.log(Level.FINER, "Skipping stack trace serialization, max of " + maxStacks + " stacks per instance already serialized");
            }
            else
            {
              s_logger.log(Level.FINER, "Skipping stack trace serialization, max of " + m_numStacksPerMinute.value
                  + " stacks per minute already serialized");
            }
          }
        }
      }
    }
    return foundRootDetailsId;
  }
}
