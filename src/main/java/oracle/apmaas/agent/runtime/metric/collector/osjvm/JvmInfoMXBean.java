/*
 * Read-only MXBean view with getters only: a name, the VM and specification name, vendor and
 * version strings, a start time as a long, and a list of JvmInfo.NI values.
 */
package oracle.apmaas.agent.runtime.metric.collector.osjvm;

import java.util.List;

/**
 * JVM identity and network interfaces (Info.JVM).
 */
public interface JvmInfoMXBean {

    String getName();

    String getVmName();

    String getVmVendor();

    String getVmVersion();

    String getSpecName();

    String getSpecVendor();

    String getSpecVersion();

    long getStartTime();

    List<JvmInfo.NI> getInterfaces();

}
