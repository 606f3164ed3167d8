package oracle.apmaas.agent.runtime.context;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.identity.AgentIdentity;
import oracle.apmaas.agent.runtime.identity.AgentIdentityFactory;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Circuit breaker class that will circuit break upon failure of responses
 * Actions are to: 1. backoff - potentially temporary 2. circuit break - permanent
 * Code will be triggered by an HTTP response code.
 * If initialized with default params, will wait 60 seconds before retrying
 * exponential backoff is based on the initial wait interval.
 *
 * BACKOFF: upon receipt of enough HTTP response codes of 400 or greater (or a 429), this class will
 * backoff on ALL subsequent http calls within this JVM/agent. While in a "backoff" state,
 * it will wait for an exponentially increasing period of time before retrying again.
 * BACKOFF is removed once we do get a good response.
 *
 * TEMPORARY HALT: If HTTP response codes indicate we shouldn't continue to collect (by default 401)
 * then we're going to give the user a grace period, after which we trigger shutdown.
 * The grace period is set to 6 weeks by default. It can be configured using the system property: oracle.apmaas.agent.backoff.halt.gracePeriodInHour
 *
 * In halting, once the grace period is exceeded, the agent is put in
 * "halted" state, where no further connections are made.  It will never recover from this state
 * unless the line oracle.apmaas.agent.identity.status=halted is
 * removed from your agent identity file: apmagent/config/<server_name>/AgentIdentity.properties and the server is restarted
 *
 * CONFIG:
 *  oracle.apmaas.agent.backoff.never = true/false (default = false) - completely disable the circuit breaker
 *  oracle.apmaas.agent.backoff.threshold = <int>; number of response errors before backoff (default == 10)
 *  oracle.apmaas.agent.backoff.periodSec = <int>; initial backoff retry frequency in seconds (default == 60)
 *  oracle.apmaas.agent.backoff.maxPeriodSec = <int>; max interval specified in seconds (default == 3600, 1 hour)
 *  oracle.apmaas.agent.backoff.halt.gracePeriodInHour = <long>; if we get halt exception, amount of time before we put in full halt (default == 42 days); overridden by gracePeriodInMinute
 *  oracle.apmaas.agent.backoff.halt.gracePeriodInMinute = <long>; replaces oracle.apmaas.agent.backoff.halt.gracePeriodInHour as an alternative any amount of time before we put in full halt (in minutes) - useful for testing
 *  oracle.apmaas.agent.backoff.halt.httpError; comma separated http error codes that will lead to halting (default == 401); can be * which indicates any error will lead to halt
 */
public class CircuitBreaker {
    /**
     * Persisted agent status is this prefix plus the epoch millis of the first halting error, e.g.
     * "err_ts:" followed by the timestamp; the constructor parses it back to resume the grace
     * countdown after a restart.
     */
    public static final String SYSPROP_BACKOFF_STATUS_PREFIX = "err_ts:";
    /**
     * When true, the constructor returns early, isBackoff always reports false and checkStatus
     * does nothing.
     */
    protected boolean neverBackoff = GlobalDefinitions.getBoolean("oracle.apmaas.agent.backoff.never",false);

    /**
     * Errors counted since the last response below 400; reset to 0 on success.
     */
    protected int failureCount = 0;
    /**
     * Time of the last failure (or of restoring persisted state); the retry window is measured
     * from here.
     */
    protected long lastCheck = 0;
    // 10 error before backing off
    protected final int failureThreshold = GlobalDefinitions.getInt("oracle.apmaas.agent.backoff.threshold", 10);
    /**
     * Seconds converted to millis: the default 60 gives 60000.
     */
    protected final long minWaitIntervalMillis = GlobalDefinitions.getLong("oracle.apmaas.agent.backoff.periodSec", 60)*1000; // 60000 = 60 seconds retry period
    // if things are really bad, max at waiting every hour = 3600 seconds * 1000 millis/second = 1 hour
    protected final long maxWaitIntervalMillis = GlobalDefinitions.getLong("oracle.apmaas.agent.backoff.maxPeriodSec", 3600) *1000;
    /**
     * Doubles on each failure while already backing off, capped at the max, and resets to the min
     * on success. With defaults the waits are 60, 120, 240, 480, 960, 1920 s, then 3840 s capped
     * to 3600 s.
     */
    protected long waitIntervalMillis = minWaitIntervalMillis;
    // custom codes can be specified
    protected final List<Integer> haltCodes = new ArrayList<>();
    // if user specifies "*" as a halt-code, we'll use that instead to indicate we're going to halt for all error codes.
    protected boolean haltForAllErrors = false;
    // halt flag means the agent has been halted, and can't be resurrected without manual/persistence file intervention
    protected boolean isHalted = false;
    // timestamp of the initial error associated with halt inception
    protected long initialHaltTimestamp = -1;
    /**
     * Stays null when neverBackoff returns early; checkStatus returns before using it in that
     * case.
     */
    protected AgentIdentityFactory factory;
    /**
     * Default 42*24 = 1008 hours, i.e. 42 days.
     */
    protected final long haltGracePeriodHour = GlobalDefinitions.getLong("oracle.apmaas.agent.backoff.halt.gracePeriodInHour", 42*24);
    /**
     * Hours to millis as long arithmetic: 1008 h gives 3,628,800,000 ms, which would not fit in an
     * int.
     */
    protected long haltGracePeriodMillis = haltGracePeriodHour * 60 * 60 * 1000;
    /**
     * isBackoff reports the breaker closed this many millis before the wait interval actually
     * ends.
     */
    protected long closeEnough = 5000;
    private static ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.emaas");

    /**
     * Create a new circuit breaker, restoring any persisted halt state from the agent identity
     */
    public CircuitBreaker(SingletonManager.PerInstanceCache cache, ContainerInformation container) {

        // Any failure except ThreadDeath is logged and leaves the field defaults in place, so the
        // breaker runs with no restored halt state.
        try {
            if (neverBackoff) return;

            // look for haltGracePeriod in minutes, preferentially
            if (GlobalDefinitions.getProperty("oracle.apmaas.agent.backoff.halt.gracePeriodInMinute") != null) {
                // The minute setting wins over the hour setting; if it yields a negative value,
                // the hour-based value is restored.
                haltGracePeriodMillis = GlobalDefinitions.getLong("oracle.apmaas.agent.backoff.halt.gracePeriodInMinute", -1) * 60 * 1000;
                if (haltGracePeriodMillis < 0) haltGracePeriodMillis = haltGracePeriodHour * 60 * 60 * 1000;
            }

            String haltCodesString = GlobalDefinitions.getProperty("oracle.apmaas.agent.backoff.halt.httpError", "401");
            // Entries are parsed as they stand; one that is not a plain integer is logged and
            // skipped, and the other codes are kept.
            String[] haltCodesStrings = haltCodesString.split(",");
            for (String code: haltCodesStrings) {
                // "*" ends parsing, so codes listed after it are not added; haltForAllErrors
                // covers every error anyway.
                if ("*".equals(code)) {
                    haltForAllErrors = true;
                    break;
                }
                else {
                    try {
                        haltCodes.add(Integer.valueOf(code));
                    }catch(NumberFormatException e) {
                        s_logger.log(Level.WARNING, "Did not understand value specified for \"oracle.apmaas.agent.backoff.halt.httpError\".  Ignoring. " + e.getMessage(), e);
                    }
                }
            }
            // Kept in a field because checkStatus and checkAndSaveHalt read and rewrite the
            // identity later.
            factory = new AgentIdentityFactory(cache, container);
            AgentIdentity id = factory.getIdentity();
            String agentStatus = id.getAgentStatus();
            // if status field exists, and is equal to "halted", then don't allow any connections.
            if (agentStatus != null) {
                // Case-insensitive match. A persisted halt sets isHalted, so isBackoff returns
                // true for the life of this instance and no further status parsing happens.
                if ("halted".equals(agentStatus.toLowerCase())) {
                    isHalted = true;
                    GlobalDefinitions.isBackoff = true;
                    lastCheck = System.currentTimeMillis();
                    waitIntervalMillis = maxWaitIntervalMillis;

                    s_logger.log(Level.WARNING, "Received a halting error code since last successful connection.  Grace period is expired. " +
                            "Halting agent activity. To restart agent activity please remove oracle.apmaas.agent.identity.status=halted from" +
                            " your agent identity file located in apmagent/config/<server_directory>/AgentIdentity.properties and restart" +
                            " your server.");
                    return;
                }
                else {
                    try {
                        // Resume a countdown started before a restart: begin already in backoff at
                        // the max interval rather than climbing from the min.
                        if (agentStatus.startsWith(SYSPROP_BACKOFF_STATUS_PREFIX)) {
                            String timestamp = agentStatus.substring(SYSPROP_BACKOFF_STATUS_PREFIX.length());
                            initialHaltTimestamp = Long.valueOf(timestamp);
                            waitIntervalMillis = maxWaitIntervalMillis;
                            GlobalDefinitions.isBackoff = true;
                            lastCheck = System.currentTimeMillis();

                            // Remaining grace in millis despite the name; converted to whole days
                            // below.
                            long daysLeft = haltGracePeriodMillis - (System.currentTimeMillis() - initialHaltTimestamp);
                            // recompute halt timing after considering how much time has passed since the original error
                            if (daysLeft <= 0) {
                                // Grace already used up while the process was down:
                                // checkAndSaveHalt sets isHalted and persists "halted".
                                checkAndSaveHalt();
                                // will halt too, this will exit
                            } else {
                                // Integer division truncates: 36 hours left logs 1 day, anything
                                // under a day logs 0.
                                daysLeft = daysLeft / (24 * 60 * 60 * 1000);

                                s_logger.log(Level.WARNING, "Received a potential halting error code since last successful service connection (HTTP " + haltCodes + "). Will halt agent in " + daysLeft + " days if no successful connections." +
                                        " Automatically backing off for " + (waitIntervalMillis / 1000) + " seconds.\n" +
                                        "To remove this default backoff period, you can remove the line containing oracle.apmaas.agent.identity.status " +
                                        "from your agent identity file located in apmagent/config/<server_directory>/AgentIdentity.properties and restart your server.");
                            }

                        } else {
                            // unrecognized status value, just set to empty
                            id.setAgentStatus(null);
                            // Any other status value is cleared and saved so the next start does
                            // not read it again.
                            factory.saveIdentity(id);
                            s_logger.log(Level.WARNING, "Did not understand value specified for \"oracle.apmaas.agent.identity.status\".  Setting to empty.");
                        }
                    } catch (NumberFormatException e) {
                        // An "err_ts:" prefix with a non-numeric suffix is cleared the same way.
                        id.setAgentStatus(null);
                        factory.saveIdentity(id);
                        s_logger.log(Level.WARNING, "Did not understand value specified for \"oracle.apmaas.agent.identity.status\".  Setting to empty. " + e.getMessage(), e);
                    }
                }



            }

        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so the catch-all below does not swallow a thread stop.
            throw td;
        } catch (Throwable t) {
            s_logger.log(Level.WARNING, "Failed to init circuit breaker. " + t.getMessage(), t);
        }
    }

    /**
     * Check to see if circuit breaker is currently open
     */
    public boolean isBackoff() {

        try {
            if (neverBackoff) return false;
            // A halted breaker skips the retry window and takes the branch below, always reporting
            // backoff.
            if (GlobalDefinitions.isBackoff && !isHalted) {
                // if the circuit breaker is open - figure out if it's time for a retry.
                long curTime = System.currentTimeMillis();
                // With lastCheck = T and a 60000 ms interval this returns false from T+55000 on.
                // The global flag stays set; the next checkStatus decides whether backoff
                // continues.
                if (curTime >= (lastCheck + waitIntervalMillis - closeEnough)) {
                    // it's time to check again, close the breaker until then.
                    // retries themselves will re-open the breaker if need be
                    return false;
                }
            }
            else if (isHalted) return true;
            // Reached when not backing off (false) or when the retry window has not yet opened
            // (true).
            return GlobalDefinitions.isBackoff;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            s_logger.log(Level.WARNING, "Failed to check backoff status. " + t.getMessage(), t);
            // If the check itself fails, report not backing off so calls proceed.
            return false;
        }

    }

    /**
     * Check to see if current http status indicates backoff is needed.
     */
    public void checkStatus(int httpStatus)
    {
        try
        {
            if (neverBackoff) return;
            // Any status below 400 counts as success, including 1xx and 3xx.
            if (httpStatus < 400) {
                if (GlobalDefinitions.isBackoff) {
                    s_logger.log(Level.INFO, "Received non-error response. No longer backing off." +
                            ((initialHaltTimestamp > 0) ? " Clearing potential halting state. Will not halt agent." : ""));
                }
                // if we had kicked off a potential halt, this means we had at one point been getting halt codes
                if (initialHaltTimestamp > 0) {
                    // Log here only when the message above, which already mentions clearing the
                    // halt state, was not written.
                    if (!GlobalDefinitions.isBackoff)
                            s_logger.log(Level.INFO, "Received non-error response. Clearing potential halting state. Will not halt agent.");
                    // Removes the persisted timestamp so the next start does not resume the
                    // countdown.
                    AgentIdentity id = factory.getIdentity();
                    id.setAgentStatus(null);
                    factory.saveIdentity(id);
                }
                // reset the breaker
                failureCount = 0;
                GlobalDefinitions.isBackoff = false;
                waitIntervalMillis = minWaitIntervalMillis;
                initialHaltTimestamp = -1;
                return;
            }
            else {
                // if we're already backing off, this was a retry, multiply by 2
                if (GlobalDefinitions.isBackoff) {
                    // Doubling applies only to failures once backoff is on; failures before the
                    // threshold leave the interval at the min.
                    waitIntervalMillis = waitIntervalMillis * 2;
                }
                // record this failure and reset the timeout clock
                failureCount++;
                lastCheck = System.currentTimeMillis();
                // The cap is applied after doubling, so the interval never exceeds the max.
                if (waitIntervalMillis > maxWaitIntervalMillis) waitIntervalMillis = maxWaitIntervalMillis;
                // check to see if the halt grace period has expired, at which point we'll halt the agent.
                checkAndSaveHalt();
                // if user configured us to halt for all errors, or if this error matches our halt code, and we haven't started our halt countdown...
                if ((haltForAllErrors || haltCodes.contains(httpStatus)) && initialHaltTimestamp < 0) {
                    // first halt error, start the countdown
                    initialHaltTimestamp = System.currentTimeMillis();
                    // store in agent id
                    AgentIdentity id = factory.getIdentity();
                    // Persisted so a restart resumes the countdown instead of granting a fresh
                    // grace period.
                    id.setAgentStatus(SYSPROP_BACKOFF_STATUS_PREFIX + String.valueOf(initialHaltTimestamp));
                    factory.saveIdentity(id);

                    // Whole days of the full grace period, 42 with defaults.
                    long daysLeft = haltGracePeriodMillis;
                    daysLeft = daysLeft / (24 * 60 * 60 * 1000);
                    // Integer.MAX_VALUE is logged as "(n/a)" rather than as a code.
                    s_logger.log(Level.WARNING, "Received a potential halting error code HTTP " + ((httpStatus == Integer.MAX_VALUE) ? "(n/a)" : httpStatus) + ". Will halt agent in " + daysLeft + " days if no successful connections.");
                }
                // if we're're not already in backoff, we'll backoff upon reaching our failure threshold.
                if (!GlobalDefinitions.isBackoff && (failureCount >= failureThreshold || httpStatus == 429) ) {
                    // A 429 starts backoff at once; otherwise it starts on reaching the threshold,
                    // e.g. the 10th error with defaults. No doubling happens on this call, so the
                    // first wait is the min interval.
                    GlobalDefinitions.isBackoff = true;
                }
                // A halted breaker logs none of the backoff messages.
                if (GlobalDefinitions.isBackoff && !isHalted) {
                    // log backing off at appropriate interval
                    if (initialHaltTimestamp > 0) {
                        long daysLeft = haltGracePeriodMillis - (System.currentTimeMillis() - initialHaltTimestamp);
                        daysLeft = daysLeft / (24 * 60 * 60 * 1000);
                       s_logger.log(Level.WARNING,"Received error code HTTP " + ((httpStatus == Integer.MAX_VALUE) ? "n/a" : httpStatus) + ". Backing off.  Will retry in " + (waitIntervalMillis / 1000) + " seconds. " +
                               "Received a potential halting error code since last successful connection (HTTP " + haltCodes + "). Will halt agent in " + daysLeft + " days if no successful connections.");
                    }
                    else {
                        s_logger.log(Level.WARNING, "Received error code HTTP " + ((httpStatus == Integer.MAX_VALUE) ? "(n/a)" : httpStatus) + ". " +
                                " Backing off.  Will retry in " + (waitIntervalMillis / 1000) + " seconds.");
                    }
                }
                else if (!GlobalDefinitions.isBackoff  && !isHalted && failureCount > 0) {
                   // With threshold 10, the 3rd error logs "7 more errors".
                   s_logger.log(Level.WARNING, "Received error code HTTP " + ((httpStatus == Integer.MAX_VALUE) ? "(n/a)" : httpStatus) + ". " +
                           "Will backoff after encountering " + (this.failureThreshold - failureCount) + " more errors without a successful connection.");
                }
            }
        }
        catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            s_logger.log(Level.WARNING, "Failed to check http status: " + httpStatus + ". " + t.getMessage(), t);
        }

    }

    /**
     * Check to see whether or not the halt grace period has expired, warranting halting the agent
     * save any halt info to the agent identity file for persistence
     */
    private void checkAndSaveHalt() {
        // Acts only while a countdown is running; -1 means none has started.
        if (initialHaltTimestamp > 0) {
            long curTime = System.currentTimeMillis();
            // Strictly after the grace period; equal to it still counts as within grace.
            if (curTime > initialHaltTimestamp + haltGracePeriodMillis) {
                // if we've hit our grace period, then we're going to halt agent for good
                isHalted = true;
                GlobalDefinitions.isBackoff = true;
                // store in agent id, simply as "halted"
                AgentIdentity id = factory.getIdentity();
                // Plain "halted" replaces the timestamp, and the constructor then refuses
                // connections on every later start.
                id.setAgentStatus("halted");
                factory.saveIdentity(id);

                s_logger.log(Level.WARNING, "Received a halting error code since last successful connection.  Grace period is expired. " +
                        "Halting agent activity. To restart agent activity please remove oracle.apmaas.agent.identity.status=halted from" +
                        " your agent identity file located in apmagent/config/<server_directory>/AgentIdentity.properties and restart" +
                        " your server.");
            }
        }
    }
}
