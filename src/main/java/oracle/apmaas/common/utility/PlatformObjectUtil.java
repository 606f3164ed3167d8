package oracle.apmaas.common.utility;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Facts about the local machine: its host names and IP addresses.
 */
public class PlatformObjectUtil
{
    private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.utility");

    /**
     * @return the fully qualified name of the local host (its canonical name when that is a qualified form of its
     *         name), else its name, else the HOSTNAME environment variable, else "localhost"; never null
     */
    public static String getUDSHostName()
    {
        try
        {
            // Throws when the local name cannot be resolved; the HOSTNAME fallback below then
            // applies.
            InetAddress local = InetAddress.getLocalHost();
            String name = local.getHostName();
            String fqn = local.getCanonicalHostName();
            // the canonical name can be the address (failed reverse lookup) or another name ("localhost")
            if (fqn != null && fqn.toLowerCase().startsWith(name.toLowerCase() + "."))
            {
                // e.g. name "host1" with canonical "host1.dom" gives "host1.dom". The comparison
                // ignores case.
                return fqn;
            }
            return name;
        }
        catch (Exception e)
        {
            s_logger.log(Level.WARNING, "Cannot resolve the local host name: " + e);
        }
        // Reached only when the lookup threw. HOSTNAME may be unset or empty, which gives
        // "localhost".
        String env = System.getenv("HOSTNAME");
        return StringUtil.isEmpty(env) ? "localhost" : env;
    }

    /**
     * @return the addresses bound to the network interfaces of the machine (loopback included), and those
     *         the local host name resolves to
     */
    public static Collection<String> getAllLocalIPAddresses()
    {
        // LinkedHashSet drops duplicates, such as an address seen on an interface and again from
        // the name lookup. It keeps first-seen order.
        Set<String> result = new LinkedHashSet<String>();
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface is found.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    result.add(addresses.nextElement().getHostAddress());
                }
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.WARNING, "Cannot read the network interfaces: " + e);
        }
        // A separate try, so a failed name lookup still returns the interface addresses, and the
        // other way round.
        try
        {
            for (InetAddress address : InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()))
            {
                result.add(address.getHostAddress());
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.FINE, "Cannot resolve the local host name: " + e);
        }
        // Empty when both steps fail; never null.
        return result;
    }

    /**
     * @return a new, modifiable list of the names of the local host: its UDS (fully qualified) name, its plain
     *         name and its short name, without duplicates
     */
    public static List<String> getAllHostNames()
    {
        // Keeps the UDS name first and drops the plain name when it is the same.
        Set<String> names = new LinkedHashSet<String>();
        names.add(getUDSHostName());
        try
        {
            names.add(InetAddress.getLocalHost().getHostName());
        }
        catch (Exception e)
        {
            s_logger.log(Level.FINE, "Cannot resolve the local host name: " + e);
        }
        // Iterates over a copy because short names are added to the set being read.
        for (String name : new ArrayList<String>(names))
        {
            int dot = name.indexOf('.');
            // Skips names that start with a digit, so a dotted IP address is not cut to its first
            // number. dot > 0 also skips names that start with '.'. e.g. "host1.dom" adds "host1".
            if (dot > 0 && !Character.isDigit(name.charAt(0)))
            {
                names.add(name.substring(0, dot));
            }
        }
        // A new list each call, so callers may modify it.
        return new ArrayList<String>(names);
    }
}
