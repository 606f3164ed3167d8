package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * One property override, active from 'since' until 'until' (ms since the epoch, 0 = no limit).
 */
public interface IPropertySetting
{
    String getName();

    String getValue();

    /**
     * Parsed from the "since" text; it is 0 when that text is absent or blank.
     */
    long getSinceAsLong();

    long getUntilAsLong();

    String getIdentityLongKey();
}
