/*
 * Captures a description of the running JVM and the host's network interfaces. getInfo copies the
 * identity and specification strings and the start time from the runtime bean. It then walks each
 * network interface and its addresses, building NI and IA entries that the getters expose to the
 * metric framework. Interface errors are swallowed, so they never stop the JVM fields from being
 * returned.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "osjvm")
public class JvmInfo implements JvmInfoMXBean {

    public String name;
    public String vmName;
    public String vmVendor;
    public String vmVersion;
    public String specName;
    public String specVendor;
    public String specVersion;
    /**
     * Start time as reported by the runtime bean, in milliseconds since the epoch.
     */
    public long startTime;
    /**
     * Starts empty, so a failed scan yields an empty list rather than null; only interfaces with
     * at least one address are added.
     */
    public List<NI> interfaces = new ArrayList<NI>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVmName() {
        return vmName;
    }

    @Override
    public String getVmVendor() {
        return vmVendor;
    }

    @Override
    public String getVmVersion() {
        return vmVersion;
    }

    @Override
    public String getSpecName() {
        return specName;
    }

    @Override
    public String getSpecVendor() {
        return specVendor;
    }

    @Override
    public String getSpecVersion() {
        return specVersion;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public List<NI> getInterfaces() {
        return interfaces;
    }

    public static JvmInfo getInfo() {
        JvmInfo result = new JvmInfo();
        RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        result.name = mxBean.getName();
        result.vmName = mxBean.getVmName();
        result.vmVendor = mxBean.getVmVendor();
        result.vmVersion = mxBean.getVmVersion();
        result.specName = mxBean.getSpecName();
        result.specVendor = mxBean.getSpecVendor();
        result.specVersion = mxBean.getSpecVersion();
        result.startTime = mxBean.getStartTime();

        // Any exception while listing interfaces, or while reading an interface's name, loopback
        // flag or up flag, ends the whole scan but keeps the interfaces already added.
        try {
            NI _ni;
            IA _ia;
            Enumeration<NetworkInterface> enNI = NetworkInterface.getNetworkInterfaces();
            while (enNI.hasMoreElements()) {
                NetworkInterface ni = enNI.nextElement();
                _ni = new NI();
                _ni.name = ni.getDisplayName();
                _ni.isLoopback = ni.isLoopback();
                _ni.isUp = ni.isUp();
                // Address errors are caught per interface, so the interface keeps the addresses
                // read before the failure and the scan moves on.
                try {
                    Enumeration<InetAddress> enIA = ni.getInetAddresses();
                    while (enIA.hasMoreElements()) {
                        InetAddress ia = enIA.nextElement();
                        _ia = new IA();
                        // Host name and canonical host name may trigger reverse name lookups,
                        // which can slow this loop on hosts with many addresses.
                        _ia.hostname = ia.getHostName();
                        _ia.hostAddress = ia.getHostAddress();
                        _ia.canonicalHostname = ia.getCanonicalHostName();
                        _ia.isloopback = ia.isLoopbackAddress();
                        _ni.addresses.add(_ia);
                    }
                } catch (Exception ignore) {
                }
                // Example: an interface whose address enumeration is empty, or fails on its first
                // element, is left out of the result.
                if (!_ni.addresses.isEmpty()) {
                    result.interfaces.add(_ni);
                }
            }
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * One address of an interface, with both name forms and whether it is a loopback address.
     */
    public static class IA {

        public String hostname;
        public String hostAddress;
        public String canonicalHostname;
        public boolean isloopback;

        public String getHostname() {
            return hostname;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public String getCanonicalHostname() {
            return canonicalHostname;
        }

        public boolean isIsloopback() {
            return isloopback;
        }

    }

    /**
     * One network interface as seen at scan time; addresses holds IA entries in enumeration order.
     */
    public static class NI {

        public String name;
        public boolean isLoopback;
        public boolean isUp;
        public List<IA> addresses = new ArrayList<IA>();

        public String getName() {
            return name;
        }

        public boolean isLoopback() {
            return isLoopback;
        }

        public boolean isUp() {
            return isUp;
        }

        public List<IA> getAddresses() {
            return addresses;
        }

    }

}
