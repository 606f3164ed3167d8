package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * The "Trace" configuration: logger levels, applied from 'since' until 'until' (ms since the epoch, 0 = no limit).
 */
public interface ITraceSettings extends IConfiguration
{
    List<ILoggerSetting> getLoggerSettings();

    /**
     * A bound of 0 means that side has no limit.
     */
    long getSinceAsLong();

    long getUntilAsLong();
}
