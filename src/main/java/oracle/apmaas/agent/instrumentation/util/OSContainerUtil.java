package oracle.apmaas.agent.instrumentation.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * The OS container (Docker, Kubernetes pod) the JVM runs in: as set from the agent properties, else as found
 * in the process' control groups and mounts (Linux). Values set for a simulated JVM apply to it only.
 */
public class OSContainerUtil {

    private static final Pattern CONTAINER_ID = Pattern.compile("([0-9a-f]{64})");
    private static final int SHORT_ID_LENGTH = 12;

    // type and id set from properties: per simulated JVM, or for the real one (key Boolean.TRUE)
    private static final Map<Object, String[]> s_set = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());
    private static String[] s_detected;

    private OSContainerUtil() {
    }

    public static void setOSContainerTypeAndId(String type, String id) {
        // The map has weak keys, so the entry of a simulated JVM goes once its context is
        // unreachable; Boolean.TRUE is a constant, so the real JVM's entry stays.
        s_set.put(key(), new String[] { type, id });
    }

    /**
     * @return the container type, or null when the JVM does not run in a known container
     */
    public static String getOSContainerType() {
        return get()[0];
    }

    /**
     * @return the container id, or null when the JVM does not run in a known container
     */
    public static String getOSContainerId() {
        return get()[1];
    }

    /**
     * @return the short form (first 12 characters) of the container id, or null
     */
    public static String getOSContainerShortId() {
        String id = getOSContainerId();
        // Example: a 64-character id gives its first 12 characters; an id of 12 characters or
        // fewer comes back whole.
        return id != null && id.length() > SHORT_ID_LENGTH ? id.substring(0, SHORT_ID_LENGTH) : id;
    }

    private static Object key() {
        Object jvm = GlobalDefinitions.getSimulatorJVMContext();
        return jvm != null ? jvm : Boolean.TRUE;
    }

    private static String[] get() {
        String[] set = s_set.get(key());
        // Values that were set win over detection, but only for the JVM they were set for.
        return set != null ? set : detect();
    }

    private static synchronized String[] detect() {
        // Detection runs once per process, and its result is shared by the real JVM and all
        // simulated ones.
        if (s_detected == null) {
            // cgroup v1 paths name the container; with cgroup v2 the files mounted from the container's
            // directory (hosts, resolv.conf) do
            String[] found = find(new File("/proc/self/cgroup"), "");
            if (found == null) {
                found = find(new File("/proc/self/mountinfo"), "/containers/");
            }
            // The Docker marker alone gives the type with a null id.
            if (found == null && new File("/.dockerenv").exists()) {
                found = new String[] { "Docker", null };
            }
            // An empty pair caches the result "no container", so the files are not read again.
            s_detected = found != null ? found : new String[2];
        }
        return s_detected;
    }

    private static String[] find(File file, String fragment) {
        try {
            if (!file.canRead()) {
                return null;
            }
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Only kubepods lines count as Kubernetes; docker, containerd and crio lines are
                // all reported as Docker.
                boolean kubernetes = line.contains("kubepods");
                if (!kubernetes && !line.contains("docker") && !line.contains("containerd") && !line.contains("crio")) {
                    continue;
                }
                Matcher m = CONTAINER_ID.matcher(line);
                // The id must follow the fragment: anywhere on the line for cgroup, only after
                // /containers/ for mountinfo. Only the first 64-hex run of a line is tried.
                if (m.find() && line.contains(fragment + m.group(1))) {
                    return new String[] { kubernetes ? "Kubernetes" : "Docker", m.group(1) };
                }
            }
        } catch (Exception e) {
            // not readable: no container found there
        }
        return null;
    }
}
