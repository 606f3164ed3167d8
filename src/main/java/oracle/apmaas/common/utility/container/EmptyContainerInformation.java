package oracle.apmaas.common.utility.container;

import java.util.List;

import oracle.apmaas.common.utility.PlatformObjectUtil;

/**
 * Container information for an agent running without an application server: the only known value is the host,
 * the local host's name, as base address. Selected with the system property
 * <code>oracle.apmaas.container.ContainerInformation=oracle.apmaas.common.utility.container.EmptyContainerInformation</code>.
 */
public class EmptyContainerInformation implements ContainerInformation
{
    /**
     * Resolved once, at construction. getUDSHostName never returns null and falls back to
     * "localhost".
     */
    private final String m_host = PlatformObjectUtil.getUDSHostName();

    /**
     * No-argument constructor, which selection by class name through the system property needs.
     */
    public EmptyContainerInformation()
    {
    }

    public String getName()
    {
        return null;
    }

    public String getVersion()
    {
        return null;
    }

    /**
     * A bare host name rather than a URL, because no port is known.
     */
    public String getBaseAddressLocation()
    {
        return m_host;
    }

    public String getSslBaseAddressLocation()
    {
        return null;
    }

    public String getPortsList()
    {
        return null;
    }

    /**
     * -1 is the interface's value for an unknown port, used for all ports here.
     */
    public int getOpenPort()
    {
        return -1;
    }

    public int getSslPort()
    {
        return -1;
    }

    public String getAppServerDomainName()
    {
        return null;
    }

    public String getAdminServerHost()
    {
        return null;
    }

    public int getAdminServerPort()
    {
        return -1;
    }

    public String getPath()
    {
        return null;
    }

    public String getType()
    {
        // No server type: there is no application server.
        return null;
    }

    public List<String> getMacAddresses()
    {
        // Null rather than an empty list, for a list that is not known.
        return null;
    }

    public List<String> getListenAddresses()
    {
        return null;
    }
}
