package oracle.apmaas.agent.runtime.trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.agtutil.thread.AgentRuntimeThread;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.metric.MetricProcessor;
import oracle.apmaas.common.agentToEngine.base.IRepositoryId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.agentToEngine.metrics.ILinkMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.IMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.IRequestTypeMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetric;
import oracle.apmaas.common.agentToEngine.metrics.MetricInfo;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetric;
import oracle.apmaas.common.utility.FileUtil;
import oracle.apmaas.common.utility.StringUtil;

/**
 * This class support traces the internal states of the agent propagation implementation.
 * <p>
 * Since the tracing collects the state from the origin thread, and works in a separated writer thread, to minimize the
 * overhead, we only collect the state in the data structure.
 * </p>
 * <p>
 * The state dump (one line per state) starts when traces are enabled (via config property) and stop when it is disabled
 * or if the file grows over a size limit (default is 20MB, configurable, to a max of 200MB). <br>
 * The dump is in human readable form.
 * </p>
 */

@SuppressWarnings("nls")
public class TracePropagationStates {

    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.TRACE);
    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    private static ConcurrentLinkedQueue<StateRecord> s_queue;
    private static WriterThread s_writerThread;

    /**
     * Metrics are reported in batch, we only display the metric every 10 seconds and the List is condensed into a map
     * where we count the unit of information.
     */
    static private class MetricRecord {
        AtomicInteger count = new AtomicInteger();
        String completeKeyPath;

        String key;
    }

    private static ConcurrentHashMap<String, MetricRecord> s_metrics = new ConcurrentHashMap<String, MetricRecord>();

    /**
     * Container for different trace info.
     */
    static private class StateRecord {
        String _message;

        StateRecord() {
            // none needed for general records
        }

        boolean metricProcessing = false;
        int metricsCount;
        int metricsTotalCount;
        String metricType;

        String name = ""; // Class name of the information
        String eventName = ""; // Trace Enum value

        long threadId;
        long timestamp;

        String invInfoIdName = ""; // Outbound invocation info...
        String invInfoIdSHA = "";
        boolean isAsync;
        // times specific to Inbound handling (StartTime is also updated in Outbound handlers)
        long invInfoStartTime;
        long invInfoEndTime;
        long invInfoSelfTime;
        long invInfoTotalOutboundTime;
        // times specific to Outbound handling
        long invInfoOutboundTime;
        String invInfoServerId;
        boolean external;

        String inboundInvInfoIdName = ""; // InboundInvocation info...
        String inboundInvInfoIdSHA = "";

        // Propagation DATA-KEYS
        String propGlobalStart = "";
        String propRequestType = "";
        String propCaller = "";
        String propCallee = "";
        String propServerId = "";

        // Metric data
        String metricGlobalStart = ""; // Metric data: (Global start / request type / caller name / callee name)
        String metricCallerRequestType = "";
        String metricRequestType = "";
        String metricCaller = "";
        String metricCallee = "";

        long metricSelfTime; // Metric only info
        long metricDatabaseTime;
        long metricServerTime;
        long metricExternalTime;
        long metricResponseTime;

    }

    /**
     * Stored in bytes: the default 20 * 1024 * 1024 = 20971520. initialize() replaces it from a
     * value given in MB.
     */
    private static long s_maxSizeBytes = 20 * 1024 * 1024; // Default max size of dump file is 20MB by default and capped
                                                      // at 200MB.
    private static final int MIN_DEFAULT = 20;
    private static final int MAX_DEFAULT = 200;
    private static final String DEFAULT_DUMP_FILENAME = "AgentStates.log";

    private static final IPropertyUpdate s_dumpStatesUpdate = new IPropertyUpdate() {

        @Override
        public void updatedProperty(String propertyName) {
            stopLog(false);
        }

    };

    private static void initialize() {
        String maxSizeMB = GlobalDefinitions.getProperty("oracle.apmaas.agent.dumpStateMaxSizeMB");
        if (StringUtil.isNotEmpty(maxSizeMB)) {
            try {
                // The property is in MB. Values above 200 are capped at 200, negatives become 20,
                // and 0 is kept, so the dump then stops once the file holds any byte. Text that
                // does not parse keeps the current byte value.
                s_maxSizeBytes = Integer.parseInt(maxSizeMB);
                if (s_maxSizeBytes > MAX_DEFAULT) {
                    s_maxSizeBytes = MAX_DEFAULT;
                }
                if (s_maxSizeBytes < 0) {
                    s_maxSizeBytes = MIN_DEFAULT;
                }
                // Converts MB to bytes: "50" gives 52428800 and "500" gives 200 * 1048576 =
                // 209715200. The value is at most 200 here, so the product fits easily in a long.
                s_maxSizeBytes *= (1024 * 1024);
            }
            catch (NumberFormatException e) {
                // Nothing to do...
            }
        }
        s_logger.log(Level.INFO, "Starting handler state traces with " + (s_maxSizeBytes / (1024 * 1024)) + " MB cap.");

        // Any later change of the dump property is routed to stopLog(false), which applies its own
        // test of the property value.
        GlobalDefinitions.registerForValueUpdate("oracle.apmaas.agent.handler.dumpStates", s_dumpStatesUpdate);
        // The queue must exist before the WriterThread is built, because its m_queue field copies
        // s_queue when constructed. Reversing these lines leaves the writer with a null queue.
        s_queue = new ConcurrentLinkedQueue<StateRecord>();
        s_writerThread = new WriterThread();
        // The writer runs on its own thread so that recording threads only build a record and
        // enqueue it, and never do file I/O.
        Thread thread = new AgentRuntimeThread(s_writerThread, "Trace Propagation States");
        thread.start();
    }

    private static StateRecord collectStart(TraceState state, Object invocationObject) {
        // Only the caller that wins this compareAndSet runs initialize(). Records from other
        // threads arriving before s_queue is set are dropped by write().
        if (isInitialized.compareAndSet(false, true)) {
            initialize();
        }

        StateRecord record = new StateRecord();

        // If 'invocationObject' is a MetricProcessor instance, we differentiate it and set the flag metricProcessor
        // For instance, MetricReport is a behavior of MetricProcessor
        record.name = invocationObject.getClass().getSimpleName();

        // This flag sends the record to the short metric-processor line in the writer and skips
        // the invocation and propagation fields.
        record.metricProcessing = invocationObject instanceof MetricProcessor;

        record.threadId = Thread.currentThread().getId();
        record.timestamp = System.currentTimeMillis();

        record.eventName = state.name();
        return record;
    }

    /*
     * Extract the RepositoryId SHA value in hexadecimal form. if bytes is null, only the short key is printed out.
     */
    private static String SHA(Object id) {
        // Null and non-IRepositoryId values give "". With bytes, the hex form is cut to four
        // characters. Without bytes, the short key is shown in hex with an "s" suffix, so short
        // key 255 gives "ffs".
        if (id != null && (id instanceof IRepositoryId)) {
            IRepositoryId rId = (IRepositoryId) id;
            if (rId.getBytes() != null) {
                return shortSHA(StringUtil.toHexString(rId.getBytes()));
            }
            else {
                return Integer.toHexString(rId.getShortKey()) + "s";
            }
        }
        return "";
    }

    /* Reformatting the string, if it's large, we keep only 2 characters at each end, otherwise it is empty */
    private static String shortSHA(String value) {
        // We use only portions of the abstract SHA value, it is really easy to have conflicting/duplicate digests
        // which can confuse the analysis, so we need shorter stage to ensure we can follow the flow.
        if (value != null && value.length() > 4) {
            // Keeps the first two and last two characters, so "0a1b2c3d" gives "0a3d". Values of
            // four characters or fewer give "".
            return value.substring(0, 2) + value.subSequence(value.length() - 2, value.length());
        }
        return "";
    }

    /**
     * s_queue is null before initialization and after stopLog, so records made then are silently
     * discarded.
     */
    private static void write(StateRecord record) {
        // Put this record in a queue which will be processed by the background thread to write a trace
        if (s_queue != null) {
            s_queue.add(record);
        }
    }

    private static void collectAdd(StateRecord record, InvocationInfo invInfo) {
        if (invInfo != null) {
            record.isAsync = invInfo.isAsynchronousCall;
            // Shown as operationName.operationGenre, for example "doGet.Servlet".
            record.invInfoIdName = invInfo.operationName + "." + invInfo.operationGenre;
            if (invInfo.operationId != null) {
                record.invInfoIdSHA = SHA(invInfo.operationId);
            }
            record.invInfoStartTime = invInfo.startTime;
        }
    }

    private static void collectAddInboundInvocation(StateRecord record, InvocationInfo invInfo) {
        if (invInfo != null) {
            record.inboundInvInfoIdName = invInfo.operationName;
            if (invInfo.operationId != null) {
                record.inboundInvInfoIdSHA = SHA(invInfo.operationId);
            }
        }
    }

    private static void collectAdd(StateRecord record, PropagationInfo propInfo) {
        // Record all propagation keys: we want to ensure that we can easy correlate the info flow without requiring
        // additional processing.
        if (propInfo != null) {
            record.propGlobalStart = SHA(propInfo.globalStartId);
            record.propRequestType = SHA(propInfo.requestTypeId);
            record.propCaller = SHA(propInfo.callerId);
            record.propCallee = SHA(propInfo.calleeId);
            record.propServerId = SHA(propInfo.serverId);
        }
    }

    private static void collectAdd(StateRecord record, MetricInfo metric) {
        if (metric != null) {
            record.metricGlobalStart = SHA(metric.globalStartOperationId);
            if (metric.callerRequestTypeId != null) {
                record.metricCallerRequestType = SHA(metric.callerRequestTypeId);
            }
            record.metricRequestType = SHA(metric.requestTypeStartOperationId);
            record.metricCaller = SHA(metric.callerOperationId);
            record.metricCallee = SHA(metric.calleeOperationId);

            record.metricSelfTime = metric.selfTime;
            record.metricDatabaseTime = metric.databaseTime;
            record.metricServerTime = metric.appServerTime;
            record.metricExternalTime = metric.externalTime;

            record.metricResponseTime = metric.responseTime;
        }
    }

    /**
     * This overload enqueues the record itself, so its caller must not call write() again. For a
     * set of any other type, metricType stays null and the writer prints only the line prefix.
     */
    private static void collectAdd(StateRecord record, IMetricSet metricSet) {
        record.metricsTotalCount = 0;
        if (metricSet instanceof ILinkMetricSet) {
            List<LinkMetric> list = ((ILinkMetricSet) metricSet).getMetricSet();
            record.metricsCount = list.size();
            record.metricType = "Link";
            for (LinkMetric lm : list) {
                record.metricsTotalCount += lm.getCompletedCount();
            }
        }
        else if (metricSet instanceof IRequestTypeMetricSet) {
            List<RequestTypeMetric> list = ((IRequestTypeMetricSet) metricSet).getMetricSet();
            record.metricsCount = list.size();
            record.metricType = "RequestType";
            for (RequestTypeMetric rtm : list) {
                record.metricsTotalCount += rtm.getCompletedCount();
            }
        }
        write(record);
    }

    /**
     * Counts reports per metricId between the writer's 10 s summaries. The key path is built only
     * when an id is first seen.
     */
    private static void recordMetric(MetricInfo info, String metricId, boolean link) {
        if (isInitialized.compareAndSet(false, true)) {
            initialize();
        }

        MetricRecord mr = s_metrics.get(metricId);
        if (mr == null) {
            mr = new MetricRecord();
            if (link) {
                // A link metric key path holds four shortened ids: global start, request type,
                // caller and callee. Any other metric holds only the first two.
                mr.completeKeyPath = SHA(info.globalStartOperationId) + "-"
                        + SHA(info.requestTypeStartOperationId) + "-" + SHA(info.callerOperationId) + "-"
                        + SHA(info.calleeOperationId);
            }
            else {
                // IdentityStart
                mr.completeKeyPath = SHA(info.globalStartOperationId) + "-"
                        + SHA(info.requestTypeStartOperationId);
            }
            mr.key = metricId;
            // putIfAbsent followed by get makes concurrent first callers share one record, so no
            // increment is lost to a record that was replaced.
            s_metrics.putIfAbsent(metricId, mr);

            mr = s_metrics.get(metricId); // Get the previous record -- Or the current one if we are first in.
        }
        mr.count.incrementAndGet();
    }

    /**
     * These functions record the different contexts. On or more can be used, with null values for inapplicable
     * parameter. Collect the state information and enqueue the entry for display in a file via a writer thread.
     */
    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo, RepositoryId agentId) {
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, invInfo);
        record.invInfoServerId = SHA(agentId);

        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo) {
        StateRecord record = collectStart(state, baseInvocationHandler);

        collectAdd(record, invInfo);

        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo, long endTime, long selfTime) {
        /*
         * In InEnd state, we need to make sure we have the correct reading endTime and selfTime results. SelfTime is
         * the actual calculated self time for the invocation. EndTime is invocation end time. TotalOutboundResponseTime
         * is the sum of all outbound times for this inbound invocation.
         */
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, invInfo);
        record.invInfoEndTime = endTime;
        record.invInfoSelfTime = selfTime;
        // Unlike collectAdd, this line reads invInfo directly, so this overload needs a non-null
        // invInfo.
        record.invInfoTotalOutboundTime = invInfo.totalOutboundResponseTime;

        write(record);
    }

    /**
     * Unlike recordState, this does not trigger initialization, so messages sent before the first
     * recordState call are dropped.
     */
    public static void recordMessage(String message) {
        StateRecord record = new StateRecord();
        record.timestamp = System.currentTimeMillis();
        record.threadId = Thread.currentThread().getId();
        record._message = message;
        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo, long endTime, long outboundTime, boolean external) {
        /*
         * outboundTime is the measured time for the outbound call (so, it is related to the invocationInfo invInfo).
         * The external flag marks the call as external in the dump.
         */
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, invInfo);
        record.invInfoEndTime = endTime;
        record.invInfoOutboundTime = outboundTime;
        record.external = external;

        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo, PropagationInfo propInfo) {
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, invInfo);
        collectAdd(record, propInfo);
        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler, MetricInfo metricInfo) {
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, metricInfo);
        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler) {
        StateRecord record = collectStart(state, baseInvocationHandler);
        write(record);
    }

    public static void recordState(TraceState state, BaseInvocationHandler baseInvocationHandler,
            InvocationInfo invInfo, InvocationInfo inboundInvInfo, PropagationInfo propInfo) {
        StateRecord record = collectStart(state, baseInvocationHandler);
        collectAdd(record, invInfo);
        collectAddInboundInvocation(record, inboundInvInfo);
        collectAdd(record, propInfo);

        write(record);
    }

    public static void recordState(MetricInfo info, String metricId, boolean link) {
        recordMetric(info, metricId, link);
    }

    /**
     * Record metric processor, for instance metric send/persistence/map processor.
     * 
     * @param state
     * @param processor
     */
    public static void recordState(TraceState state, MetricProcessor processor) {
        write(collectStart(state, processor));
    }

    public static void recordState(TraceState state, MetricProcessor processor, IMetricSet metricSet) {
        /*
         * MetricReport is a state that contains info about collected metricInfoSets.
         */
        StateRecord record = collectStart(state, processor);
        // collectAdd(record, IMetricSet) already enqueues the record.
        collectAdd(record, metricSet);
    }

    /**
     * Internal utility to stop collection
     * 
     * @param force if true, then the logging is forcefully stopped regardless of the property value.
     */
    public static void stopLog(boolean force) {
        // With force false, the writer stops only while the dump property reads true. Nothing
        // happens when no writer is running.
        if (s_writerThread != null && (force || GlobalDefinitions.getBoolean("oracle.apmaas.agent.handler.dumpStates", false))) {
        	s_logger.log(Level.INFO, "Handler state traces has been stopped.");
            // The writer finishes its current pass, then flushes and closes the file. Anything
            // still queued for it is discarded.
            s_writerThread.m_loop.set(false);
            s_writerThread = null;
            s_queue = null;
            // Resetting the flag makes the next recorded state call initialize() again. That
            // creates a new writer and queue and truncates the dump file.
            isInitialized.set(false);
        }
    }

    /**
     * When the writer thread stops, turn the property value off to make sure no resources are still used by the
     * state tracing.
     */
    static void threadStopping() {
        // Turns the dump property off so that nothing keeps tracing after the writer has ended.
        SingletonManager.getConfigurationManager().addProperty("oracle.apmaas.agent.handler.dumpStates", "false");
    }

    private static class WriterThread implements Runnable {
        AtomicBoolean m_loop = new AtomicBoolean(true);
        /**
         * This queue reference is fixed at construction. After stopLog clears s_queue, this writer
         * still holds its own queue.
         */
        ConcurrentLinkedQueue<StateRecord> m_queue = s_queue;
        OutputStream m_os;
        File m_logFile;

        WriterThread() {
            String logDir = DirectoryLocation.getAgentLogDirectory();
            String filename = FileUtil.appendPath(logDir, DEFAULT_DUMP_FILENAME);

            try {
                m_logFile = new File(filename);
                // FileOutputStream without append truncates any existing dump, so each writer
                // starts with an empty file.
                m_os = new FileOutputStream(m_logFile);
            }
            catch (FileNotFoundException e) {
                s_logger.log(Level.WARNING, "File not Found" + e.toString(), e);
        	}
        }

        public void run() {
            // If the file could not be opened, the property is turned off and the thread ends at
            // once. isInitialized stays true, so no new writer is started.
            if (m_os == null) {
                threadStopping();
                return;
            }
        	long startPeriod = System.currentTimeMillis();
            while (m_loop.get()) {
                // Reports the out-of-band thread's activity before and after each pass, but only
                // while that metric is active.
                if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
                    MetricCollector.getSingleton().updateMetric(
                            MetricNames.Internal.OutOfBandThread.getIdentity(),
                            new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.TracePropagation));
                }
                try {
                    // Records are written in batches every 100 ms rather than one write per
                    // record.
                    Thread.sleep(100);
                    // Takes a snapshot of the queue size, so records added during the drain wait
                    // for the next pass. Steady producers therefore cannot keep this loop running
                    // forever.
                    int sizeToSend = m_queue.size();
                   
                    while (sizeToSend > 0) {
                        StateRecord record = m_queue.poll();
                        sizeToSend --;
                        try {
                            // Message records use only thread id, time and text, and skip all
                            // other fields.
                            if (record._message != null) {
                                // The timestamp keeps only the last six digits of the
                                // milliseconds, so 1234567890123 prints as 890123; this wraps
                                // every 1000 s. The text is padded or cut to exactly 60
                                // characters.
                                String recordString = String.format("%4d %d %-60.60s", record.threadId,
                                        (record.timestamp % 1000000),
                                        record._message);

                                m_os.write(recordString.getBytes("UTF-8"));
                                m_os.write("\n".getBytes("UTF-8"));
                                continue;
                            }

                            String recordString = String.format("%4d %d %-60.60s", record.threadId,
                                    record.timestamp % 1000000,
                                    record.name + "." + record.eventName);

                            // Metric-processor records show only the set size, the metric type and
                            // the sum of completed counts.
                            if (record.metricProcessing) {
                                if (StringUtil.isNotEmpty(record.metricType)) {
                                    recordString = recordString + record.metricsCount + " " + record.metricType + "(s) - totalCompleted: "
                                            + record.metricsTotalCount;
                                }
                                recordString = recordString + "\n";
                                m_os.write(recordString.getBytes("UTF-8"));
                                continue;
                            }

                            String invInfo = "";
                            String inInvInfo = "";
                            String propInfo = "";
                            String metricInfo = "";

                            if (StringUtil.isNotEmpty(record.invInfoIdName) || StringUtil.isNotEmpty(record.invInfoIdSHA)) {
                                invInfo = "I=" + (record.isAsync ? "Async." : "") + record.invInfoIdName + ":"
                                        + record.invInfoIdSHA;
                                if (StringUtil.isNotEmpty(record.invInfoServerId)) {
                                    invInfo += " in SvrId:" + record.invInfoServerId;
                                }
                                // eventName always comes from TraceState.name() here. Any name
                                // that valueOf cannot resolve throws and is caught per record
                                // below, losing only that line.
                                if ((TraceState.valueOf(record.eventName) == TraceState.InStartID) ||
                                        (TraceState.valueOf(record.eventName) == TraceState.OutStartID)) {
                                    invInfo += " startTime:" + record.invInfoStartTime;
                                }
                                // A zero time means the value was not set and is left out of the
                                // line.
                                if (record.invInfoEndTime > 0) {
                                    invInfo += " endTime:" + record.invInfoEndTime;
                                }
                                if (record.invInfoSelfTime > 0) {
                                    invInfo += " selfTime:" + record.invInfoSelfTime;
                                }
                                if (record.invInfoTotalOutboundTime > 0) {
                                    invInfo += " sumOutTime:" + record.invInfoTotalOutboundTime;
                                }
                                if (record.invInfoOutboundTime > 0) {
                                    invInfo += " outTime:" + record.invInfoOutboundTime;
                                    if (record.external) {
                                        invInfo += " (external)";
                                    }
                                }
                            }

                            if (StringUtil.isNotEmpty(record.inboundInvInfoIdName) || StringUtil.isNotEmpty(record.inboundInvInfoIdSHA)) {
                                inInvInfo = "iI=" + record.inboundInvInfoIdName + ":" + record.inboundInvInfoIdSHA;
                            }

                            if (StringUtil.isNotEmpty(record.propGlobalStart) || StringUtil.isNotEmpty(record.propRequestType)
                                    || StringUtil.isNotEmpty(record.propCaller) || StringUtil.isNotEmpty(record.propCallee)) {
                                propInfo = "P=" + record.propGlobalStart + "-" + record.propRequestType + "-" + record.propCaller +
                                        "-" + record.propCallee + " from svrId:" + record.propServerId;
                            }

                            if (StringUtil.isNotEmpty(record.metricGlobalStart) || StringUtil.isNotEmpty(record.metricRequestType)
                                    || StringUtil.isNotEmpty(record.metricCaller) || StringUtil.isNotEmpty(record.metricCallee)) {
                                metricInfo = "M=" + record.metricGlobalStart + "-" + record.metricRequestType + "-" + record.metricCaller
                                        + "-" + record.metricCallee;
                                if (StringUtil.isNotEmpty(record.metricCallerRequestType)) {
                                    metricInfo += "-CallerRT=" + record.metricCallerRequestType;
                                }
                                metricInfo += " respTime:" + record.metricResponseTime;
                                metricInfo += " selfTime:" + record.metricSelfTime;

                                // The application server, database and external times are printed
                                // only for InEndReqType.
                                if (TraceState.valueOf(record.eventName) == TraceState.InEndReqType) {
                                    metricInfo += " appSvrTime:" + record.metricServerTime;
                                    metricInfo += " dbTime:" + record.metricDatabaseTime;
                                    metricInfo += " extTime:" + record.metricExternalTime;
                                }
                            }

                            // Sections that are empty still leave their separating spaces, so
                            // columns keep their positions.
                            recordString = recordString + String.format(" %s %s %s %s\n", invInfo, inInvInfo, propInfo, metricInfo);

                            m_os.write(recordString.getBytes("UTF-8"));

                        }
                        catch (Exception ee) {
                            s_logger.log(Level.WARNING, "HandlerState Tracing - Trace failure", ee);
                        }
                    }
                    
                    /**
                     * When using dumpStates, the displaying of the metrics is done by the thread
                     * as well, at each 10s
                     */
                    try {
                        // This is checked on every 100 ms pass, so summaries come roughly every 10
                        // s and no sooner.
                        if ((System.currentTimeMillis() - startPeriod) > 10000) {
                            boolean header = false;
                            if (s_metrics.size() > 0) {
                                for (MetricRecord mr : s_metrics.values()) {
                                    // getAndSet(0) makes each summary show only reports since the
                                    // previous one. Entries are never removed, so ids with zero
                                    // counts stay in the map silently.
                                    int count = mr.count.getAndSet(0);
                                    if (count > 0) {
                                        // The header and footer are written only when at least one
                                        // count is non-zero.
                                        if (!header) {
                                            String ss = "----- Metrics added in the last 10s\n";
                                            m_os.write(ss.getBytes("UTF-8"));
                                            header = true;
                                        }

                                        // The metric id is cut like a digest, keeping its first
                                        // two and last two characters.
                                        String ss = "" + shortSHA(mr.key) + "[" + mr.completeKeyPath + "] - reported: " + count
                                                + "\n";
                                        m_os.write(ss.getBytes("UTF-8"));
                                    }
                                }
                                if (header) {
                                    String ss = "------------------------------\n";
                                    m_os.write(ss.getBytes("UTF-8"));
                                }
                            }
                            startPeriod = System.currentTimeMillis();
                        }
                    }
                    catch (Exception ee) {
                        s_logger.log(Level.WARNING, "HandlerState Tracing - Trace failure", ee);
                    }
                    
                    try {
                        m_os.flush();
                    }
                    catch (IOException e) {
                        s_logger.log(Level.WARNING, "HandlerState Tracing - Trace failure (flush)", e);
                    }
                    
                    // The size is checked after the flush so that the file length includes this
                    // pass's output. Going over the limit turns the property off and ends the
                    // loop.
                    if (m_logFile.length() > s_maxSizeBytes) {
                        s_logger.log(Level.INFO, "Handler state traces ended - reached max size threshold: " + (m_logFile.length() / (1024 * 1024)) + " MB");

                        threadStopping();
                        m_loop.set(false);
                    }

                }
                catch (InterruptedException e) {
                }
                
                if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
                    MetricCollector.getSingleton().updateMetric(
                            MetricNames.Internal.OutOfBandThread.getIdentity(),
                            new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.TracePropagation));
                }

            }

            // This flushes and closes once the loop ends, whether it was stopped by stopLog or by
            // the size limit.
            try {
                m_os.flush();
                m_os.close();
            }
            catch (IOException e) {
            }
        }
    }
}
