package oracle.apmaas.common.utility.trace;

import java.util.logging.Level;

/**
 * Logger used by the common (agent independent) classes. The implementation is obtained through
 * {@link CommonLogger#getLogger(String)}.
 */
public interface ICommonLogger
{
    void log(Level level, String msg);

    /**
     * thrown may be null, as the two-argument log passes it; the message is then logged alone.
     */
    void log(Level level, String msg, Throwable thrown);

    void info(String msg);

    void warning(String msg);
}
