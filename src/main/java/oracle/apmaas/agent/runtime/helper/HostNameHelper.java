package oracle.apmaas.agent.runtime.helper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.utility.PlatformObjectUtil;
import oracle.apmaas.common.utility.UriCanonicalizer;

public class HostNameHelper
{
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.DISCOVERY);

    /**
     * Resolves the local loopback host names while the class is loading.
     */
    static
    {
        UriCanonicalizer.hostToFQN("0:0:0:0:0:0:0:1");
        UriCanonicalizer.hostToFQN("127.0.0.1");
        UriCanonicalizer.hostToFQN("localhost");
    }

    /**
     * Get the UDS friendly host name of the local machine
     * 
     * @return String The host name that can be used for UDS server names
     */
    public static String getUDSHostname()
    {
        // Lower-cased to match the form returned by getMachineHostnames, so equals comparisons
        // line up.
        return PlatformObjectUtil.getUDSHostName().toLowerCase();
    }

    /**
     * Get a set of the IP addresses from all of the network interfaces on the local machine
     * 
     * @return Set<String> The set of IP address bound to the local interfaces
     */
    public static Set<String> getMachineIpAddresses()
    {
        // A set collapses addresses that appear on several interfaces or in both sources.
        Set<String> result = new HashSet<String>();

        // Get the non-loopback IP addresses of the network interfaces
        try
        {
            Enumeration<NetworkInterface> enni = NetworkInterface.getNetworkInterfaces();
            while (enni.hasMoreElements())
            {
                NetworkInterface ni = enni.nextElement();
                Enumeration<InetAddress> enia = ni.getInetAddresses();
                while (enia.hasMoreElements())
                {
                    InetAddress ia = enia.nextElement();
                    // Loopback addresses are skipped only in this scan. The platform list added
                    // below is not filtered.
                    if (!ia.isLoopbackAddress())
                    {
                        result.add(ia.getHostAddress());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On failure, the addresses gathered so far are kept and the platform addresses are
            // still added.
            s_logger.log(Level.WARNING, "Error reading IP from network interface(s)", e);
        }

        // Also add the local addresses known to the platform utility
        result.addAll(PlatformObjectUtil.getAllLocalIPAddresses());
        return result;
    }

    /**
     * Get a list of the names that are associated the machine that the agent is running on
     * 
     * @return List<String> The list of names that map to this machine
     */
    public static List<String> getMachineHostnames()
    {
        List<String> result = PlatformObjectUtil.getAllHostNames();
        // Ensure all hostnames are lower case so that .equals() tests are accurate
        int size = result.size();
        for (int i = 0; i < size; i++)
        {
            // The list from PlatformObjectUtil is changed in place, so it must support set().
            result.set(i, result.get(i).toLowerCase());
        }
        return result;
    }

    /**
     * Determine whether the given URI host value is an ip address with a value that matches an ip address bound to this machine
     * 
     * @param host The host name portion of a URI to check
     * @return boolean Whether the IP in the host string refers to any of the ip address bound to this machine
     */
    public static boolean isMachineIpAddress(String host)
    {
        // Resolve the host to its IP address
        String hostFQN = UriCanonicalizer.hostToFQN(host);
        // The resolved IP is matched by string equality against InetAddress.getHostAddress()
        // forms.
        String hostIp = UriCanonicalizer.hostToIp(hostFQN);

        boolean result = false;

        // The interfaces are enumerated again on every call, and nothing is kept between calls.
        for (String ip : getMachineIpAddresses())
        {
            if (ip.equals(hostIp))
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
