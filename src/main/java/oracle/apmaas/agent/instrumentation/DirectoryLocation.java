package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's directories. The install directory (property <code>oracle.apmaas.agent.installDir</code>, else
 * <code>apmagent</code> in the working directory) holds the startup property file and:
 * <ul>
 * <li><code>config/</code>: the configuration shared by the agents of the installation (root config directory),</li>
 * <li><code>config/&lt;server&gt;/</code>: the configuration of one server's agent (identity, cached configuration),</li>
 * <li><code>logs/&lt;server&gt;/</code>: that agent's log files,</li>
 * <li><code>dumps/&lt;server&gt;/</code>: its diagnostic dumps,</li>
 * </ul>
 * where &lt;server&gt; is the property <code>oracle.apmaas.agent.serverName</code>, which a simulated JVM sets to
 * its server's name (without it, the agent uses <code>config/</code>, <code>logs/</code> and <code>dumps/</code>
 * themselves). The per-server directories are created when first asked for.
 */
public class DirectoryLocation {

    static final String INSTALL_DIR_PROPERTY = "oracle.apmaas.agent.installDir";
    static final String SERVER_NAME_PROPERTY = "oracle.apmaas.agent.serverName";

    private static final String DEFAULT_INSTALL_DIR = "apmagent";

    // directories known to exist
    private static final Set<String> s_existing = ConcurrentHashMap.newKeySet();

    private DirectoryLocation() {
    }

    /**
     * @param logger where to report problems, may be null
     * @return the absolute path of the agent install directory
     */
    public static String getAgentInstallDirectory(Logger logger) {
        // Base property only. The startup property file lives in this directory, so reading the
        // directory through the full lookup would need that file to find it.
        String dir = GlobalDefinitions.getBaseProperty(INSTALL_DIR_PROPERTY);
        // A blank property counts as unset. With a working directory of /opt/app, the default is
        // /opt/app/apmagent.
        if (dir == null || dir.trim().length() == 0) {
            dir = new File(System.getProperty("user.dir"), DEFAULT_INSTALL_DIR).getPath();
        }
        return new File(dir.trim()).getAbsolutePath();
    }

    /**
     * @param logger where to report problems, may be null
     * @return the directory of the configuration shared by the agents of the installation, or null if it does not
     *         exist and cannot be created
     */
    public static String getAgentRootConfigDirectory(Logger logger) {
        return ensureDirectory(new File(getAgentInstallDirectory(logger), "config"), logger);
    }

    /**
     * @param logger where to report problems, may be null
     * @return the configuration directory of this server's agent, or null if it cannot be created
     */
    public static String getAgentConfigDirectory(Logger logger) {
        return getServerDirectory("config", logger);
    }

    /**
     * @return the log directory of this server's agent, or null if it cannot be created
     */
    public static String getAgentLogDirectory() {
        return getServerDirectory("logs", null);
    }

    /**
     * @return the directory for the diagnostic dumps of this server's agent, or null if it cannot be created
     */
    public static String getAgentDiagDumpDirectory() {
        return getServerDirectory("dumps", null);
    }

    private static String getServerDirectory(String kind, Logger logger) {
        File dir = new File(getAgentInstallDirectory(logger), kind);
        // Full lookup, so the server name may also come from providers or from the startup
        // property file.
        String server = GlobalDefinitions.getProperty(SERVER_NAME_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            // Every character other than a letter, digit, dot, underscore or hyphen becomes _, so
            // a/b:1 turns into a single directory named a_b_1.
            dir = new File(dir, server.trim().replaceAll("[^A-Za-z0-9._-]", "_"));
        }
        return ensureDirectory(dir, logger);
    }

    private static String ensureDirectory(File dir, Logger logger) {
        String path = dir.getPath();
        // Once a path is cached, later calls return it without touching the file system.
        if (s_existing.contains(path)) {
            return path;
        }
        // isDirectory is tried again after a failed mkdirs, because another thread or process may
        // have created the directory in between.
        if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
            s_existing.add(path);
            return path;
        }
        if (logger != null) {
            logger.log(Level.WARNING, "The agent directory " + path + " does not exist and cannot be created");
        }
        return null;
    }
}
