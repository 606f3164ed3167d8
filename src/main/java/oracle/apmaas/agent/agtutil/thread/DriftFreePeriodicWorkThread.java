package oracle.apmaas.agent.agtutil.thread;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A daemon thread that runs a {@link Command} every period, at the multiples of the period on the wall clock
 * (a run that takes long does not shift the following ones). {@link #shutdownAndRunOnceMore()} stops the
 * periodic runs and runs the command a last time with flush set.
 */
public class DriftFreePeriodicWorkThread extends Thread {

    private final Logger m_logger;
    private final Command m_command;
    private final long m_period;
    private final boolean m_runAtStart;
    private final Object m_lock = new Object();
    private volatile boolean m_shutdown = false;

    public DriftFreePeriodicWorkThread(Logger logger, String name, Command command, long periodMillis) {
        this(logger, name, command, periodMillis, false);
    }

    /**
     * @param runAtStart true to run the command once as soon as the thread starts, before the first period ends
     */
    public DriftFreePeriodicWorkThread(Logger logger, String name, Command command, long periodMillis,
                                       boolean runAtStart) {
        super(name);
        // A zero period would divide by zero when run() computes the next wake-up time.
        if (periodMillis <= 0) {
            throw new IllegalArgumentException("Period of " + name + " must be positive: " + periodMillis);
        }
        m_logger = logger;
        m_command = command;
        m_period = periodMillis;
        m_runAtStart = runAtStart;
        setDaemon(true);
    }

    @Override
    public void run() {
        if (m_runAtStart) {
            runOnce(false);
        }
        while (!m_shutdown) {
            long now = System.currentTimeMillis();
            // The next multiple of the period strictly after now. With a period of 60000 and now
            // at 125000, next is 180000 and the sleep is 55000 ms, however long the previous run
            // took.
            long next = (now / m_period + 1) * m_period;
            try {
                Thread.sleep(next - now);
            } catch (InterruptedException e) {
                // An interrupt only re-checks the shutdown flag; it never triggers an extra run.
                continue;
            }
            runOnce(false);
        }
    }

    /**
     * Stops the periodic runs, then runs the command a last time (flush set) on the calling thread, after a run in
     * progress has completed.
     */
    public void shutdownAndRunOnceMore() {
        // Holding the lock makes the final flush wait for a run in progress. Setting the flag
        // under it keeps later periodic runs out, and a second call returns at once.
        synchronized (m_lock) {
            if (m_shutdown) {
                return;
            }
            m_shutdown = true;
            work(true);
        }
    }

    private void runOnce(boolean flush) {
        synchronized (m_lock) {
            // Checked under the lock, so a periodic run that wakes after shutdown never runs after
            // the final flush.
            if (!m_shutdown) {
                work(flush);
            }
        }
    }

    private void work(boolean flush) {
        try {
            m_command.doWork(flush);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (m_logger != null) {
                m_logger.log(Level.WARNING, "Periodic work of " + getName() + " failed", t);
            }
        }
    }
}
