/*
 * Holds the entry points the "EntryPoints" configuration switches off; Jackson fills it through
 * the bean setter when ConfigurationBase reads that type.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The "EntryPoints" configuration (EntryPoints.json): {"type":"EntryPoints","disabledEntryPoints":["SIMULATOR"]};
 * "ALL" disables every entry point.
 */
public class EntryPointSettings extends ConfigurationBase
{
    private List<String> m_disabledEntryPoints = new ArrayList<String>();

    public EntryPointSettings()
    {
        super(ConfigurationTypeEnum.EntryPoints);
    }

    public List<String> getDisabledEntryPoints()
    {
        return m_disabledEntryPoints;
    }

    public void setDisabledEntryPoints(List<String> disabledEntryPoints)
    {
        // A JSON null falls back to an empty list, and the field starts empty, so
        // getDisabledEntryPoints never returns null.
        m_disabledEntryPoints = disabledEntryPoints == null ? new ArrayList<String>() : disabledEntryPoints;
    }
}
