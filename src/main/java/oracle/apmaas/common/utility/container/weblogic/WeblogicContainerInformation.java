/*
 * Reads the identity and addresses of the running WebLogic server from the platform MBean server
 * once, in the constructor, and exposes them through getters. The constructor looks up the runtime
 * service MBean, follows its ServerRuntime and DomainConfiguration attributes to two further
 * MBeans, and copies their attributes into final fields. The getters only return those fields or
 * build URLs and lists from them. Any failure while reading surfaces as
 * ContainerNotReadyException, so an instance exists only when every read succeeded.
 */
package oracle.apmaas.common.utility.container.weblogic;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.ContainerNotReadyException;

/**
 * Container information of a WebLogic server, read from the WebLogic runtime MBeans (RuntimeService,
 * ServerRuntime, DomainConfiguration) registered in the platform MBean server. Creating it outside of a
 * running WebLogic server fails with {@link ContainerNotReadyException}.
 */
public class WeblogicContainerInformation implements ContainerInformation
{
    /**
     * Only this MBean is looked up by name; the server runtime and domain MBeans are reached
     * through its attributes.
     */
    private static final String RUNTIME_SERVICE =
        "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

    private final String m_serverName;
    private final String m_domainName;
    private final String m_domainPath;
    private final String m_version;
    private final String m_host;
    private final int m_port;
    /**
     * Holds -1 when SSL is not enabled, which the SSL getters check by testing for a positive
     * value.
     */
    private final int m_sslPort;
    private final String m_adminHost;
    private final int m_adminPort;

    public WeblogicContainerInformation() throws ContainerNotReadyException
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try
        {
            ObjectName service = new ObjectName(RUNTIME_SERVICE);
            if (!server.isRegistered(service))
            {
                throw new ContainerNotReadyException("The WebLogic runtime service MBean is not registered");
            }
            // These attributes hold ObjectNames, not values, and the reads that follow query the
            // MBeans they name.
            ObjectName runtime = (ObjectName) server.getAttribute(service, "ServerRuntime");
            ObjectName domain = (ObjectName) server.getAttribute(service, "DomainConfiguration");
            m_serverName = (String) server.getAttribute(service, "ServerName");
            m_domainName = (String) server.getAttribute(domain, "Name");
            m_domainPath = (String) server.getAttribute(domain, "RootDirectory");
            m_version = (String) server.getAttribute(runtime, "WeblogicVersion");
            // the listen address has the form "host/ip"
            String address = (String) server.getAttribute(runtime, "ListenAddress");
            int slash = (address == null) ? -1 : address.indexOf('/');
            m_host = (slash > 0) ? address.substring(0, slash) : (slash == 0 ? address.substring(1) : address);
            m_port = (Integer) server.getAttribute(runtime, "ListenPort");
            // SSLListenPort is read only when SSL is enabled, so a disabled port never becomes
            // m_sslPort.
            m_sslPort = Boolean.TRUE.equals(server.getAttribute(runtime, "SSLListenPortEnabled"))
                ? (Integer) server.getAttribute(runtime, "SSLListenPort") : -1;
            m_adminHost = (String) server.getAttribute(runtime, "AdminServerHost");
            m_adminPort = (Integer) server.getAttribute(runtime, "AdminServerListenPort");
        }
        catch (ContainerNotReadyException e)
        {
            // Rethrown as is so that the generic handler below does not wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            // This also covers a null port attribute, whose unboxing throws NullPointerException,
            // and an attribute of an unexpected type, which throws ClassCastException.
            throw new ContainerNotReadyException("Cannot read the WebLogic runtime MBeans", e);
        }
    }

    /** @return the name of this WebLogic server */
    public String getLocalServerName()
    {
        return m_serverName;
    }

    public String getName()
    {
        return m_serverName;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getBaseAddressLocation()
    {
        return (m_port > 0) ? "http://" + m_host + ':' + m_port : m_host;
    }

    public String getSslBaseAddressLocation()
    {
        return (m_sslPort > 0) ? "https://" + m_host + ':' + m_sslPort : null;
    }

    public String getPortsList()
    {
        // With ports 7001 and 7002 this gives "7001,7002".
        return (m_sslPort > 0) ? m_port + "," + m_sslPort : String.valueOf(m_port);
    }

    public int getOpenPort()
    {
        return m_port;
    }

    public int getSslPort()
    {
        return m_sslPort;
    }

    public String getAppServerDomainName()
    {
        return m_domainName;
    }

    public String getAdminServerHost()
    {
        return m_adminHost;
    }

    public int getAdminServerPort()
    {
        return m_adminPort;
    }

    public String getPath()
    {
        return m_domainPath;
    }

    public String getType()
    {
        return "WebLogic";
    }

    public List<String> getMacAddresses()
    {
        return null;
    }

    public List<String> getListenAddresses()
    {
        List<String> result = new ArrayList<String>();
        // A null or empty host gives an empty list rather than null.
        if (m_host != null && m_host.length() > 0)
        {
            result.add(m_host);
        }
        return result;
    }
}
