package oracle.apmaas.common.utility.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ICommonLogger} backed by the java.util.logging logger of the same name. The common classes do not
 * know the agent's log files: the handlers that route these loggers (parent "oracle.apmaas.common") are
 * set up by whoever owns the logging configuration of the process.
 */
public class CommonLogger implements ICommonLogger
{
    private final Logger m_logger;

    private CommonLogger(Logger logger)
    {
        m_logger = logger;
    }

    /**
     * @param name the logger name, usually a package name
     * @return a logger writing to the java.util.logging logger of that name
     */
    public static ICommonLogger getLogger(String name)
    {
        return new CommonLogger(Logger.getLogger(name));
    }

    public void log(Level level, String msg)
    {
        log(level, msg, null);
    }

    public void log(Level level, String msg, Throwable thrown)
    {
        // Checked before walking the stack, so a message at a filtered level never pays for
        // capturing a stack trace.
        if (m_logger.isLoggable(level))
        {
            // report the caller of this logger as the source, not this class
            StackTraceElement caller = null;
            // The first frames belong to this class (this method, the two-argument log, info or
            // warning); the first frame of any other class is reported as the source.
            for (StackTraceElement frame : new Throwable().getStackTrace())
            {
                if (!frame.getClassName().equals(CommonLogger.class.getName()))
                {
                    caller = frame;
                    break;
                }
            }
            // If every frame belongs to this class, caller stays null and the record is logged
            // with null source class and method.
            m_logger.logp(level, caller == null ? null : caller.getClassName(),
                caller == null ? null : caller.getMethodName(), msg, thrown);
        }
    }

    public void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    public void warning(String msg)
    {
        log(Level.WARNING, msg, null);
    }
}
