/*
 * Bean of the "Properties" configuration, filled by Jackson when ConfigurationBase reads that
 * type; the list setter checks every entry before any of them becomes active.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The "Properties" configuration (Properties.json): {"type":"Properties","properties":[{"name":...,"value":...}, ...]}.
 * A name without the "oracle.apmaas.agent." prefix gets it.
 */
public class PropertySettings extends ConfigurationBase implements IPropertySettings
{
    private List<IPropertySetting> m_properties = new ArrayList<IPropertySetting>();

    public PropertySettings()
    {
        super(ConfigurationTypeEnum.Properties);
    }

    @Override
    public List<IPropertySetting> getProperties()
    {
        return m_properties;
    }

    /**
     * Jackson reads "properties" through this setter and builds each element as a PropertySetting,
     * since the interface type can't be instantiated.
     */
    @Override
    @JsonProperty("properties")
    @JsonDeserialize(contentAs = PropertySetting.class)
    public void setPropertySettings(List<IPropertySetting> properties)
    {
        if (properties == null)
        {
            properties = new ArrayList<IPropertySetting>();
        }
        // A single unnamed entry, e.g. a null element or {"name":"  "}, rejects the whole list and
        // keeps the previous one; a null list becomes empty.
        for (IPropertySetting property : properties)
        {
            if (property == null || property.getName() == null || property.getName().trim().length() == 0)
            {
                throw new IllegalArgumentException("Every property setting needs a \"name\"");
            }
        }
        m_properties = properties;
    }
}
