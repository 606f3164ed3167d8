package oracle.apmaas.common.utility;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * String helpers: emptiness tests, hex and Base64 conversions, date formatting for logs.
 */
public class StringUtil
{
    /**
     * A Charset object avoids the checked UnsupportedEncodingException of getBytes(String).
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Lower case digits, indexed by nibble value.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s)
    {
        return !isEmpty(s);
    }

    /** @return the string, or "" for null */
    public static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    /** @return the UTF-8 bytes of the string, or null for null */
    public static byte[] getUTF8Bytes(String s)
    {
        return s == null ? null : s.getBytes(UTF8);
    }

    /** @return the bytes as lower case hex, or null for null */
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        // Two characters per byte; an empty array gives "".
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // & 0xF drops the sign bits a negative byte keeps when shifted; e.g. (byte) 0xA5 gives
            // "a5".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * @return the bytes of a hex string (either case), or null for null
     * @throws IllegalArgumentException if the text is not an even number of hex digits
     */
    public static byte[] fromHexString(String hex)
    {
        if (hex == null)
        {
            return null;
        }
        // Checked first, so the loop never reads past the last character.
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Character.digit accepts both cases and returns -1 for a non-hex character.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
            {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // e.g. "A5" gives hi 10 and lo 5, so the byte is 0xA5 (-91).
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** @return the standard Base64 encoding of the bytes, or null for null */
    public static String toBase64String(byte[] bytes)
    {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    /** @return the bytes of a standard Base64 text, or null if the text is null or not Base64 */
    public static byte[] fromBase64String(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            // trim removes surrounding whitespace such as a trailing newline. Inner whitespace or
            // line breaks still fail, because the basic decoder rejects them.
            return Base64.getDecoder().decode(text.trim());
        }
        catch (IllegalArgumentException e)
        {
            // Malformed text reads as null, the same as null input, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    /** @return the time stamp as a local date, e.g. "2024-05-02 14:03:07.123 CEST" */
    public static String formatDate(long timestamp)
    {
        // A new SimpleDateFormat on each call, because the class is not thread safe. The zone is
        // the JVM default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(new Date(timestamp));
    }

    /** @return the time stamp for a trace message: the local date followed by the milliseconds, e.g. "2024-05-02 14:03:07.123 CEST (1714651387123)" */
    public static String dateForTrace(long timestamp)
    {
        return formatDate(timestamp) + " (" + timestamp + ")";
    }
}
