package oracle.apmaas.common.utility.container;

import java.util.List;

/**
 * Description of the application server (container) the agent runs in. Values that are not known are null,
 * or -1 for ports.
 */
public interface ContainerInformation
{
    /** Kind of container. */
    enum ContainerType
    {
        WEBLOGIC, TOMCAT, CUSTOM, NONE
    }

    /** @return the server name, or null */
    String getName();

    /** @return the server version */
    String getVersion();

    /** @return the primary listen address: a URL such as http://host:port, or a bare host name */
    String getBaseAddressLocation();

    /** @return the primary SSL listen address (URL or host), or null */
    String getSslBaseAddressLocation();

    /** @return the listen ports, comma separated */
    String getPortsList();

    /**
     * HTTP listen port, or -1 when not known.
     */
    int getOpenPort();

    /**
     * SSL listen port, or -1 when not known.
     */
    int getSslPort();

    String getAppServerDomainName();

    /**
     * The admin server's host and port: null and -1 when not known.
     */
    String getAdminServerHost();

    int getAdminServerPort();

    /** @return the installation or domain path of the server */
    String getPath();

    /** @return the server type, e.g. "WebLogic" */
    String getType();

    /** @return a modifiable list of the MAC addresses, or null */
    List<String> getMacAddresses();

    /** @return a modifiable list of the listen addresses, or null */
    List<String> getListenAddresses();
}
