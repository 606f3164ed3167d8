package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * The "Properties" configuration: agent property overrides.
 */
public interface IPropertySettings extends IConfiguration
{
    List<IPropertySetting> getProperties();

    /**
     * In PropertySettings, null becomes an empty list and entries without a name are rejected.
     */
    void setPropertySettings(List<IPropertySetting> properties);
}
