package oracle.apmaas.common.utility;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Canonical forms of host names: fully qualified names and IP addresses. Successful name lookups are cached.
 */
public class UriCanonicalizer
{
    /**
     * Keyed by the host text as given. Only successful lookups are stored, so a host that fails is
     * looked up again on every call.
     */
    private static final Map<String, String> s_fqnCache = new ConcurrentHashMap<String, String>();

    /**
     * @return the fully qualified (canonical) name of the host, or the host itself when it cannot be resolved
     */
    public static String hostToFQN(String host)
    {
        // Null and "" are returned as given.
        if (StringUtil.isEmpty(host))
        {
            return host;
        }
        String fqn = s_fqnCache.get(host);
        if (fqn == null)
        {
            try
            {
                // When reverse lookup fails, getCanonicalHostName returns the address text, and
                // that is cached too.
                fqn = InetAddress.getByName(host).getCanonicalHostName();
                s_fqnCache.put(host, fqn);
            }
            catch (Exception e)
            {
                return host;
            }
        }
        return fqn;
    }

    /**
     * @return the IP address (text form) the host resolves to, or the host itself when it cannot be resolved
     */
    public static String hostToIp(String host)
    {
        if (StringUtil.isEmpty(host))
        {
            return host;
        }
        try
        {
            // Not cached. For a name with several addresses, getByName gives the first.
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (Exception e)
        {
            return host;
        }
    }
}
