package oracle.apmaas.common.utility.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import oracle.apmaas.common.utility.StringUtil;

/**
 * SHA-1 digests used for the agent's identifiers (ids, fingerprints, tenant ids, metric hashes).
 */
public class CryptoProvider
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int SHA1_LENGTH = 20;

    public static byte[] digestWithSHA1(byte[] data)
    {
        return newSHA1().digest(data);
    }

    /** @return the SHA-1 digest of the UTF-8 bytes of the text */
    public static byte[] digestWithSHA1(String data)
    {
        return digestWithSHA1(data.getBytes(UTF8));
    }

    /**
     * Compares two ids of which either may be the SHA-1 digest of the other (a tenant id longer than 20 bytes is
     * carried as its digest). Two nulls are equal.
     */
    public static boolean equalsWithSHA1(byte[] a, byte[] b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        if (Arrays.equals(a, b))
        {
            return true;
        }
        // Only the 20-byte side is taken as a digest. Example: a 30-byte tenant id equals its
        // 20-byte SHA-1, while two unequal ids of the same length never match.
        if (a.length == SHA1_LENGTH && b.length != SHA1_LENGTH)
        {
            return Arrays.equals(a, digestWithSHA1(b));
        }
        if (b.length == SHA1_LENGTH && a.length != SHA1_LENGTH)
        {
            return Arrays.equals(b, digestWithSHA1(a));
        }
        return false;
    }

    /** @return a new SHA-1 based hash builder */
    public static IHashBuilder getBuilder()
    {
        return new SHA1HashBuilder();
    }

    private static MessageDigest newSHA1()
    {
        try
        {
            // A new instance per use, as a MessageDigest keeps state and is not thread-safe.
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-1 is not available", e); // required of every JRE
        }
    }

    /** Each value is added with its length in front, so that ("ab","c") and ("a","bc") differ. */
    private static class SHA1HashBuilder implements IHashBuilder
    {
        private final MessageDigest m_digest = newSHA1();

        public void add(String value)
        {
            add(value == null ? null : value.getBytes(UTF8));
        }

        public void add(byte[] value)
        {
            int len = (value == null) ? -1 : value.length;
            // 4-byte big-endian length. ("ab","c") feeds 00000002 61 62 00000001 63, and
            // ("a","bc") feeds 00000001 61 00000002 62 63. Null writes -1 with no body, so it
            // differs from an empty value (length 0).
            m_digest.update(new byte[] {(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
            if (value != null)
            {
                m_digest.update(value);
            }
        }

        public String getHashAsHexString()
        {
            // digest() resets the digest, so a second call hashes only the values added after the
            // first.
            return StringUtil.toHexString(m_digest.digest());
        }
    }
}
