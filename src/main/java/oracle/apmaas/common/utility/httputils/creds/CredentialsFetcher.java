package oracle.apmaas.common.utility.httputils.creds;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.property.CommonProperty;
import oracle.apmaas.common.utility.property.PropertiesUtil;
import oracle.apmaas.common.utility.security.EncryptionProvider;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Credentials of the agent's HTTP connections, kept in a properties file: the file named by
 * <code>oracle.apmaas.common.pathToCredentials</code>, else <code>config/AgentHttpBasic.properties</code> next
 * to the startup property file. Secrets in the file are encrypted in place ({@link PropertiesUtil}) and
 * decrypted when read. A wallet (a directory, or a .sso/.p12 file) cannot be read by this agent.
 */
public class CredentialsFetcher
{
    private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.utility.httputils");

    static final String PATH_PROPERTY = "oracle.apmaas.common.pathToCredentials";

    /**
     * Null until the first read, and replaced by each secureCredentials call.
     */
    private static Properties s_credentials;

    /**
     * Reads the credentials file, first encrypting its clear-text secrets when asked to.
     *
     * @param encryptFile true to encrypt the clear-text secrets of the file in place
     * @throws WalletLibrariesUnavailableException if the credentials are in a wallet
     */
    public static synchronized void secureCredentials(boolean encryptFile)
    {
        File file = getCredentialsFile();
        // Encrypting comes before loading, so the cache is read from the secured file. A missing
        // file is skipped by secureFile and loads as empty.
        if (file != null && encryptFile)
        {
            PropertiesUtil.secureFile(file.getAbsolutePath());
        }
        s_credentials = load(file);
    }

    /**
     * @return the credentials (decrypted), read on the first call when {@link #secureCredentials(boolean)} has not
     *         run; empty when there is no credentials file
     */
    static synchronized Properties getOrReadCredentials()
    {
        if (s_credentials == null)
        {
            // Stays null when getCredentialsFile throws, so each later call checks the path again.
            s_credentials = load(getCredentialsFile());
        }
        return s_credentials;
    }

    private static File getCredentialsFile()
    {
        String path = CommonProperty.getProperty(PATH_PROPERTY);
        File file;
        if (StringUtil.isNotEmpty(path))
        {
            file = new File(path.trim());
        }
        else
        {
            String startupFile = PropertiesUtil.getStartupPropertyFile();
            // No startup file is known until PropertiesUtil.secureProperties has run, and then
            // there is no default file.
            if (startupFile == null)
            {
                return null;
            }
            // Example: startup file /agent/agent.properties gives
            // /agent/config/AgentHttpBasic.properties.
            file = new File(new File(new File(startupFile).getAbsoluteFile().getParentFile(), "config"),
                "AgentHttpBasic.properties");
        }
        // ENGLISH keeps the extension test independent of the default locale.
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        // Both the configured and the default path are checked, so this unchecked exception can
        // escape secureCredentials and getOrReadCredentials.
        if (file.isDirectory() || name.endsWith(".sso") || name.endsWith(".p12"))
        {
            throw new WalletLibrariesUnavailableException("The credentials are in an Oracle Wallet [path="
                + file.getAbsolutePath() + "], which this agent cannot read");
        }
        return file;
    }

    private static Properties load(File file)
    {
        Properties credentials = new Properties();
        if (file == null || !file.isFile())
        {
            return credentials;
        }
        try
        {
            Properties props = PropertiesUtil.readProperties(file.getAbsolutePath());
            for (String name : props.stringPropertyNames())
            {
                // Values not in the encrypted form, or that cannot be decrypted, are kept as read.
                credentials.setProperty(name, EncryptionProvider.decrypt(props.getProperty(name)));
            }
            s_logger.log(Level.INFO, "Credentials read from " + file.getAbsolutePath());
        }
        catch (Exception e)
        {
            // A read failure leaves the credentials empty rather than failing the caller.
            s_logger.log(Level.WARNING, "Failed reading the credentials file " + file.getAbsolutePath(), e);
        }
        return credentials;
    }
}
