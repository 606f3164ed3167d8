package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.apmaas.agent.agtutil.metric.ObjectTracker;
import oracle.apmaas.agent.agtutil.trace.TraceMetricFormatter;

/**
 * The agent's logging, on java.util.logging. Each functional area has its logger
 * (<code>oracle.apmaas.agent.&lt;AREA&gt;</code>), child of the agent logger <code>oracle.apmaas.agent</code>
 * ({@link #getLogger()}, level INFO); trace settings change the level of an area or of a class logger
 * ({@link #getLogger(String)}).
 * <p>
 * Records of the agent loggers (and of the common classes' loggers, <code>oracle.apmaas.common</code>) are
 * written in the log directory of the agent they belong to ({@link DirectoryLocation#getAgentLogDirectory()}):
 * <ul>
 * <li><code>AgentStartup.log</code>: everything logged while that agent starts up, until
 * {@link #removeRedirectToStartup()},</li>
 * <li><code>Agent.log</code>: everything logged afterwards,</li>
 * <li><code>AgentErrors.log</code>: in addition, every warning and error,</li>
 * <li><code>AgentStatus.log</code>: the status lines of {@link #logStatus(String)},</li>
 * <li><code>AgentOperations.log</code>: the lines of the operations logger ({@link #getOperationsLogger()}).</li>
 * </ul>
 * Until {@link #redirectStreamToFile()}, everything is also echoed on the standard error stream.
 */
public class Trace {

    /** The functional areas of the agent, each with its logger. */
    public enum FunctionalArea {
        STARTUP, DISCOVERY, CONFIG, COMMON_HANDLER, INSTANCE, METRIC, VITAL_SIGN, PROCESSING, PERFORMANCE,
        TRACE, DEEPDIVE, PROFILER
    }

    private static final String AGENT_LOGGER = "oracle.apmaas.agent";
    private static final String COMMON_LOGGER = "oracle.apmaas.common";

    /**
     * Kept in static fields because java.util.logging holds loggers weakly, and a collected logger
     * loses the level and handlers set on it.
     */
    private static final Logger s_agentLogger = Logger.getLogger(AGENT_LOGGER);
    private static final Logger s_commonLogger = Logger.getLogger(COMMON_LOGGER);
    private static final Logger s_bootstrapLogger = Logger.getLogger(AGENT_LOGGER + ".BOOTSTRAP");
    private static final Logger s_operationsLogger = Logger.getLogger(AGENT_LOGGER + ".OPERATIONS");
    private static final Map<FunctionalArea, Logger> s_areaLoggers =
            new EnumMap<FunctionalArea, Logger>(FunctionalArea.class);
    // loggers handed out by name, kept so that the levels set on them stay
    private static final Map<String, Logger> s_namedLoggers = new ConcurrentHashMap<String, Logger>();

    // log files per log directory
    private static final Map<String, LogDirectory> s_directories = new HashMap<String, LogDirectory>();
    private static volatile boolean s_echoToStream = true;
    private static volatile ObjectTracker s_objectTracker;

    static {
        for (FunctionalArea area : FunctionalArea.values()) {
            // Area loggers get no handler of their own. Their records reach the agent logger's
            // handler through the parent chain.
            s_areaLoggers.put(area, Logger.getLogger(AGENT_LOGGER + "." + area.name()));
        }
        Handler handler = new AgentLogHandler();
        s_agentLogger.setLevel(Level.INFO);
        // No parent handlers, so agent records never reach the root logger's handlers.
        s_agentLogger.setUseParentHandlers(false);
        s_agentLogger.addHandler(handler);
        s_commonLogger.setLevel(Level.INFO);
        s_commonLogger.setUseParentHandlers(false);
        // The same handler instance serves the common loggers. Both write to the same files and
        // share its reentrancy guard.
        s_commonLogger.addHandler(handler);
        s_operationsLogger.setLevel(Level.INFO);
        s_operationsLogger.setUseParentHandlers(false);
        // Not passed on to the agent logger's handler, so operations lines go only to the
        // operations log.
        s_operationsLogger.addHandler(new OperationsHandler());
    }

    private Trace() {
    }

    /**
     * @return the logger of the functional area
     */
    public static Logger getLogger(FunctionalArea area) {
        return s_areaLoggers.get(area);
    }

    /**
     * @return the agent logger, parent of all area loggers
     */
    public static Logger getLogger() {
        return s_agentLogger;
    }

    /**
     * @param name a functional area name, or a logger (class) name
     * @return the area's logger, or the logger of that name
     */
    public static Logger getLogger(String name) {
        // An area name takes precedence over a class logger of the same name.
        for (FunctionalArea area : FunctionalArea.values()) {
            if (area.name().equals(name)) {
                return getLogger(area);
            }
        }
        // Held strongly so that a level set through trace settings survives. If two threads race
        // here, both put the logger that getLogger returns for that name.
        Logger logger = s_namedLoggers.get(name);
        if (logger == null) {
            logger = Logger.getLogger(name);
            s_namedLoggers.put(name, logger);
        }
        return logger;
    }

    /**
     * @return the logger of the agent's bootstrap (agent instances starting and stopping)
     */
    public static Logger getBootstrapLogger() {
        return s_bootstrapLogger;
    }

    /**
     * @return the logger whose lines (one per observed operation) go to the operations log
     */
    public static Logger getOperationsLogger() {
        return s_operationsLogger;
    }

    /**
     * Stops echoing the log records on the standard error stream: from now on they only go to the log files.
     */
    public static void redirectStreamToFile() {
        s_echoToStream = false;
    }

    /**
     * Ends the startup phase of the current agent: its records go to Agent.log instead of AgentStartup.log.
     */
    public static void removeRedirectToStartup() {
        LogDirectory dir = getLogDirectory();
        if (dir != null) {
            // Only the current agent's directory switches. Other agents keep writing to
            // AgentStartup.log until they switch.
            dir.m_startup = false;
        }
    }

    /**
     * Writes a line in the status log of the current agent.
     */
    public static void logStatus(String status) {
        String line = timestamp(System.currentTimeMillis()) + " " + status + System.lineSeparator();
        LogDirectory dir = getLogDirectory();
        if (dir != null) {
            dir.m_status.write(line);
        }
        // Echoed on stderr while echoing is on, and always when there is no log directory, so the
        // line is not lost.
        if (dir == null || s_echoToStream) {
            System.err.print(line);
        }
    }

    public static void setObjectTracker(ObjectTracker tracker) {
        s_objectTracker = tracker;
    }

    /**
     * Hands an agent object to the object tracker (which follows the agent's core types for leaks) when
     * tracking is enabled.
     *
     * @return the object
     */
    public static <T> T track(T object) {
        ObjectTracker tracker = s_objectTracker;
        // Checked on every call, so enabling tracking later takes effect without registering the
        // tracker again.
        if (tracker != null && object != null && ObjectTracker.isEnabled()) {
            tracker.track(object);
        }
        return object;
    }

    /**
     * Closes the log files (a file written to afterwards is opened again).
     */
    public static void close() {
        synchronized (s_directories) {
            for (LogDirectory dir : s_directories.values()) {
                dir.close();
            }
        }
    }

    private static LogDirectory getLogDirectory() {
        // Resolved for every record, because the server name depends on the simulated JVM bound to
        // the thread; each agent's records go to its own directory.
        String path = DirectoryLocation.getAgentLogDirectory();
        if (path == null) {
            return null;
        }
        // The map is a plain HashMap, guarded by itself.
        synchronized (s_directories) {
            LogDirectory dir = s_directories.get(path);
            if (dir == null) {
                dir = new LogDirectory(path);
                s_directories.put(path, dir);
            }
            return dir;
        }
    }

    private static String timestamp(long millis) {
        // A new SimpleDateFormat for each call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }

    /** The log files of one agent. */
    private static class LogDirectory {
        final LogFile m_agent;
        final LogFile m_errors;
        final LogFile m_startupLog;
        final LogFile m_status;
        final LogFile m_operations;
        /**
         * Volatile: removeRedirectToStartup switches it on one thread, and publish reads it on all
         * threads.
         */
        volatile boolean m_startup = true;

        LogDirectory(String path) {
            m_agent = new LogFile(new File(path, "Agent.log"));
            m_errors = new LogFile(new File(path, "AgentErrors.log"));
            m_startupLog = new LogFile(new File(path, "AgentStartup.log"));
            m_status = new LogFile(new File(path, "AgentStatus.log"));
            m_operations = new LogFile(new File(path, "AgentOperations.log"));
        }

        void close() {
            m_agent.close();
            m_errors.close();
            m_startupLog.close();
            m_status.close();
            m_operations.close();
        }
    }

    /** A log file, opened for appending when written to. */
    private static class LogFile {
        private final File m_file;
        private Writer m_writer;
        private boolean m_failed;

        LogFile(File file) {
            m_file = file;
        }

        /**
         * Synchronized so that concurrent records are each written whole, not interleaved.
         */
        synchronized void write(String text) {
            if (m_failed) {
                return;
            }
            try {
                // Opened lazily in append mode, so after close() the next write reopens the file
                // and keeps its earlier content.
                if (m_writer == null) {
                    // The result of mkdirs is not checked; a directory that cannot be made
                    // surfaces as the IOException below.
                    m_file.getParentFile().mkdirs();
                    m_writer = new OutputStreamWriter(new FileOutputStream(m_file, true), StandardCharsets.UTF_8);
                }
                m_writer.write(text);
                // Flushed on every write, so records already written survive an abrupt end of the
                // JVM.
                m_writer.flush();
            } catch (IOException e) {
                // After the first failure, later writes to this file are dropped without retrying;
                // close() does not reset the flag.
                m_failed = true;
                System.err.println("Agent log file " + m_file + " cannot be written: " + e);
            }
        }

        synchronized void close() {
            if (m_writer != null) {
                try {
                    m_writer.close();
                } catch (IOException e) {
                    // the file is given up anyway
                }
                m_writer = null;
            }
        }
    }

    /** Writes the records of the agent and common loggers to the current agent's log files. */
    private static class AgentLogHandler extends Handler {
        private final ThreadLocal<Boolean> m_publishing = new ThreadLocal<Boolean>();
        private final SimpleFormatter m_formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (record == null) {
                return;
            }
            String text = format(record);
            // Reentrancy guard: finding the log directory reads properties, and that may log. Such
            // a nested record goes straight to stderr instead of recursing into this handler.
            if (m_publishing.get() != null) {
                // logged while finding the log directory
                System.err.print(text);
                return;
            }
            m_publishing.set(Boolean.TRUE);
            try {
                // Counted for the status metric before writing, even when there is no log
                // directory.
                TraceMetricFormatter.updateMetric(record);
                LogDirectory dir = getLogDirectory();
                if (dir != null) {
                    (dir.m_startup ? dir.m_startupLog : dir.m_agent).write(text);
                    // Warnings and errors go to two files: the current log and AgentErrors.log.
                    if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                        dir.m_errors.write(text);
                    }
                }
                if (dir == null || s_echoToStream) {
                    System.err.print(text);
                }
            } finally {
                // Removed rather than set to false, since any non-null value counts as publishing.
                m_publishing.remove();
            }
        }

        private String format(LogRecord record) {
            StringBuilder sb = new StringBuilder(128);
            String name = record.getLoggerName();
            // Agent logger names are shortened, so oracle.apmaas.agent.CONFIG shows as CONFIG.
            // Other names stay whole.
            if (name != null && name.startsWith(AGENT_LOGGER + ".")) {
                name = name.substring(AGENT_LOGGER.length() + 1);
            }
            sb.append(timestamp(record.getMillis())).append(' ').append(record.getLevel().getName())
              .append(" [").append(Thread.currentThread().getName()).append("] [").append(name).append("] ")
              .append(m_formatter.formatMessage(record)).append(System.lineSeparator());
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            }
            return sb.toString();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Writes the lines of the operations logger, as they are, to the current agent's operations log. */
    private static class OperationsHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            LogDirectory dir = getLogDirectory();
            if (dir != null) {
                // The raw message is written: parameters are not substituted and no timestamp is
                // added. A null message is written as null.
                dir.m_operations.write(record.getMessage() + System.lineSeparator());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
