package oracle.apmaas.common.utility.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import oracle.apmaas.common.utility.security.EncryptionProvider;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Reading of property files, and securing of the secrets they hold: the values of the properties whose name
 * contains "password", "passwd" or "registrationKey" are replaced in the file by their encrypted form
 * ({@link EncryptionProvider}); the rest of the file (comments, order, other values) is left as it is.
 */
public class PropertiesUtil
{
    private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.utility.property");
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private static volatile String s_startupPropertyFile;

    /**
     * @return the properties loaded from the file
     * @throws IOException if the file cannot be read or is malformed
     */
    public static Properties readProperties(String path) throws IOException
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(path);
        try
        {
            props.load(in);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Malformed properties file " + path, e);
        }
        finally
        {
            in.close();
        }
        return props;
    }

    /**
     * Encrypts in place the clear-text secrets of the agent's startup property file, and remembers the file as
     * the startup property file (see {@link #getStartupPropertyFile()}).
     */
    public static void secureProperties(String path)
    {
        // A null path keeps the file remembered earlier.
        if (path != null)
        {
            s_startupPropertyFile = path;
        }
        secureFile(path);
    }

    /** @return the path given to {@link #secureProperties(String)}, or null */
    public static String getStartupPropertyFile()
    {
        return s_startupPropertyFile;
    }

    /**
     * Encrypts in place the clear-text secrets of a property file. Missing files are ignored; failures are logged
     * and leave the file unchanged.
     */
    public static void secureFile(String path)
    {
        if (path == null || !new File(path).isFile())
        {
            return;
        }
        File file = new File(path);
        try
        {
            // ISO-8859-1 maps every byte to one char, as Properties.load does, so lines that are
            // not changed keep their characters.
            List<String> lines = Files.readAllLines(file.toPath(), ISO_8859_1);
            List<String> result = new ArrayList<String>(lines.size());
            int secured = 0;
            for (int i = 0; i < lines.size(); i++)
            {
                // gather the physical lines of one logical line (a line ending with an odd count of '\' continues)
                StringBuilder logical = new StringBuilder(lines.get(i));
                int first = i;
                // A comment line ending in '\' does not continue, as in Properties.load.
                if (!isComment(lines.get(i)))
                {
                    while (endsWithContinuation(lines.get(i)) && i + 1 < lines.size())
                    {
                        // Joined with '\n' so Properties.load in secureLine sees the same
                        // continuation.
                        logical.append('\n').append(lines.get(++i));
                    }
                }
                String replacement = secureLine(logical.toString());
                if (replacement != null)
                {
                    // A secured logical line is written back as a single physical line.
                    result.add(replacement);
                    secured++;
                }
                else
                {
                    // Unsecured lines are copied as read, continuation lines included.
                    result.addAll(lines.subList(first, i + 1));
                }
            }
            // Written only when something changed. An exception from encrypt, such as before the
            // provider is initialized, reaches the catch before the write and leaves the file as
            // it was.
            if (secured > 0)
            {
                Files.write(file.toPath(), result, ISO_8859_1);
                s_logger.log(Level.INFO, "Secured " + secured + " value(s) in " + file.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.WARNING, "Failed securing the properties file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * @return the line with its value encrypted, or null if the line holds no clear-text secret
     */
    private static String secureLine(String logicalLine) throws Exception
    {
        if (isComment(logicalLine) || logicalLine.trim().length() == 0)
        {
            return null;
        }
        Properties one = new Properties();
        one.load(new StringReader(logicalLine));
        // Anything other than exactly one property is left alone.
        if (one.size() != 1)
        {
            return null;
        }
        String name = one.stringPropertyNames().iterator().next();
        String value = one.getProperty(name);
        // Already encrypted values are skipped, so securing a file twice changes nothing. Empty
        // values stay empty.
        if (!isSecret(name) || value.length() == 0 || EncryptionProvider.isEncrypted(value))
        {
            return null;
        }
        // The key as written plus '=': "  db.password : x" becomes "db.password={AES}...", so the
        // original separator and spacing are not kept.
        return rawKey(logicalLine) + "=" + EncryptionProvider.encrypt(value);
    }

    private static boolean isSecret(String name)
    {
        String lower = name.toLowerCase(Locale.ENGLISH);
        // Substring match in any case: "proxyPassword", "db.passwd.old" and
        // "oracle.apmaas.common.registrationKey" all match.
        return lower.contains("password") || lower.contains("passwd") || lower.contains("registrationkey");
    }

    private static boolean isComment(String line)
    {
        String trimmed = line.trim();
        return trimmed.startsWith("#") || trimmed.startsWith("!");
    }

    private static boolean endsWithContinuation(String line)
    {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
        {
            count++;
        }
        // One trailing '\' continues the line. Two are an escaped backslash and do not. Three
        // continue.
        return count % 2 == 1;
    }

    /** @return the key of a properties line as written (escapes kept), without leading white space */
    private static String rawKey(String line)
    {
        int start = 0;
        while (start < line.length() && Character.isWhitespace(line.charAt(start)))
        {
            start++;
        }
        int end = start;
        while (end < line.length())
        {
            char c = line.charAt(end);
            if (c == '\\')
            {
                // An escape covers the next char too, so an escaped separator as in "a\=b" stays
                // in the key.
                end += 2;
                continue;
            }
            if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')
            {
                break;
            }
            end++;
        }
        // min() guards a trailing '\' that moved end past the line.
        return line.substring(start, Math.min(end, line.length()));
    }
}
