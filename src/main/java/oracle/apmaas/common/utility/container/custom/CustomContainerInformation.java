package oracle.apmaas.common.utility.container.custom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.apmaas.common.utility.PlatformObjectUtil;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.ContainerNotReadyException;
import oracle.apmaas.common.utility.property.PropertiesUtil;

/**
 * Container information of an application server the agent has no specific support for, named by the
 * property <code>oracle.apmaas.agent.custom.appserver.name</code>. Its values come from the optional
 * properties file (custom-appserver.properties), with the keys:
 * <code>type</code> (default "J2SE"), <code>version</code>, <code>hostname</code>, <code>httpPort</code>,
 * <code>httpsPort</code>, <code>portsList</code> (default: the ports given), <code>domain</code>,
 * <code>adminServerHost</code>, <code>adminServerPort</code>, <code>path</code>, <code>listenAddresses</code>
 * (comma separated), <code>macAddresses</code> (comma separated). Without a file the server is a J2SE
 * application on the local host with no known ports.
 */
public class CustomContainerInformation implements ContainerInformation
{
    private final String m_name;
    /**
     * Stays empty when no file is given, so every value() is null and the defaults apply.
     */
    private final Properties m_props = new Properties();
    private final String m_host;
    private final int m_httpPort;
    private final int m_httpsPort;

    /**
     * @param customName the name of the server
     * @param propsFile the properties file describing the server, or null
     * @param hostname the configured host name of the agent, or null (then the file's, else the local host's)
     * @throws ContainerNotReadyException if the properties file cannot be read
     */
    public CustomContainerInformation(String customName, File propsFile, String hostname)
        throws ContainerNotReadyException
    {
        m_name = customName;
        if (propsFile != null)
        {
            try
            {
                // Read once, at construction; later changes to the file are not seen.
                m_props.putAll(PropertiesUtil.readProperties(propsFile.getAbsolutePath()));
            }
            catch (IOException e)
            {
                // An unreadable file stops construction, so no partly configured instance is
                // created and the agent can retry.
                throw new ContainerNotReadyException("Cannot read the custom appserver properties [file="
                    + propsFile.getAbsolutePath() + "]", e);
            }
        }
        // Precedence for the host: the argument, then the file's hostname, then the local host's
        // name.
        String host = StringUtil.isNotEmpty(hostname) ? hostname : value("hostname");
        m_host = StringUtil.isNotEmpty(host) ? host : PlatformObjectUtil.getUDSHostName();
        // The http ports are parsed once; a missing or non-numeric value gives -1.
        m_httpPort = port("httpPort");
        m_httpsPort = port("httpsPort");
    }

    private String value(String key)
    {
        String value = m_props.getProperty(key);
        // A blank value counts as missing and others are trimmed; e.g. " 7001 " reads as "7001".
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }

    private int port(String key)
    {
        String value = value(key);
        try
        {
            // parseInt would reject surrounding spaces, but value() has already trimmed them. A
            // negative number is kept as given.
            return (value == null) ? -1 : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private List<String> list(String key)
    {
        String value = value(key);
        if (value == null)
        {
            return null;
        }
        List<String> result = new ArrayList<String>();
        // Blank items are dropped: "a,,b " gives [a, b], and ",," gives an empty list rather than
        // null. A new list on each call.
        for (String item : value.split(","))
        {
            if (item.trim().length() > 0)
            {
                result.add(item.trim());
            }
        }
        return result;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        // Read from the file on each call; null when the key is absent or blank.
        return value("version");
    }

    /** @return http://host:port when the http port is known, else the host */
    public String getBaseAddressLocation()
    {
        return (m_httpPort > 0) ? "http://" + m_host + ':' + m_httpPort : m_host;
    }

    public String getSslBaseAddressLocation()
    {
        return (m_httpsPort > 0) ? "https://" + m_host + ':' + m_httpsPort : null;
    }

    public String getPortsList()
    {
        String ports = value("portsList");
        // An explicit portsList wins. Otherwise the known ports are joined: 7001 and 7002 give
        // "7001,7002", and 7002 alone gives "7002". The result is null when neither port is known.
        if (ports == null && (m_httpPort > 0 || m_httpsPort > 0))
        {
            ports = (m_httpPort > 0 ? String.valueOf(m_httpPort) : "")
                + (m_httpPort > 0 && m_httpsPort > 0 ? "," : "")
                + (m_httpsPort > 0 ? String.valueOf(m_httpsPort) : "");
        }
        return ports;
    }

    public int getOpenPort()
    {
        return m_httpPort;
    }

    public int getSslPort()
    {
        return m_httpsPort;
    }

    public String getAppServerDomainName()
    {
        return value("domain");
    }

    public String getAdminServerHost()
    {
        return value("adminServerHost");
    }

    public int getAdminServerPort()
    {
        // Parsed on each call, unlike the http ports; -1 when missing or not a number.
        return port("adminServerPort");
    }

    public String getPath()
    {
        return value("path");
    }

    public String getType()
    {
        String type = value("type");
        // "J2SE" when the file names no type.
        return (type == null) ? "J2SE" : type;
    }

    public List<String> getMacAddresses()
    {
        return list("macAddresses");
    }

    public List<String> getListenAddresses()
    {
        return list("listenAddresses");
    }
}
