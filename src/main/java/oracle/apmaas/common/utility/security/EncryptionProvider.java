package oracle.apmaas.common.utility.security;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Encrypts the secrets the agent keeps in its property files (registration key, passwords) and decrypts them.
 * Values are AES-GCM encrypted with a key derived (PBKDF2) from the agent's tenant, and stored as
 * <code>{AES}&lt;base64 of iv and cipher text&gt;</code>. Simulated agents share one JVM and therefore one
 * key that does not depend on their tenant.
 * <p>
 * Also holds the decrypted registration key, which {@link oracle.apmaas.common.utility.property.CommonProperty}
 * returns for <code>oracle.apmaas.common.registrationKey</code>.
 */
public class EncryptionProvider
{
    private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.utility.security");

    private static final String PREFIX = "{AES}";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Fixed salt: the same secret always derives the same key, so values secured earlier can still
     * be decrypted.
     */
    private static final byte[] SALT = "oracle.apmaas.agent.EncryptionProvider".getBytes(UTF8);
    private static final String SIMULATED_SECRET = "oracle.apmaas.agent.simulated";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom s_random = new SecureRandom();
    private static volatile SecretKey s_key;
    private static volatile String s_registrationKey;

    /**
     * Derives the key of this agent.
     *
     * @param tenant the agent's tenant (may be null)
     * @param simulated true for a simulated agent, which uses the key shared by all simulated agents
     */
    public static void initialize(String tenant, boolean simulated)
    {
        // A simulated agent ignores the tenant. Otherwise, values secured under one tenant do not
        // decrypt under another, and decrypt returns them unchanged.
        String secret = simulated ? SIMULATED_SECRET : "tenant:" + StringUtil.nonNull(tenant);
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // 10000 PBKDF2 iterations giving a 128-bit key, i.e. AES-128.
            byte[] key = factory.generateSecret(new PBEKeySpec(secret.toCharArray(), SALT, 10000, 128)).getEncoded();
            s_key = new SecretKeySpec(key, "AES");
        }
        catch (GeneralSecurityException e)
        {
            // s_key keeps its previous value (null if never set). Encrypt then throws, and decrypt
            // returns values unchanged.
            s_logger.log(Level.SEVERE, "Failed deriving the agent encryption key - secrets cannot be encrypted or decrypted", e);
        }
    }

    /** @return true if the value is in the encrypted form produced by {@link #encrypt(String)} */
    public static boolean isEncrypted(String value)
    {
        // Only the prefix is tested; a prefixed value with bad content is handled by decrypt.
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * @return the encrypted form of the value
     * @throws GeneralSecurityException if the provider is not initialized or encryption fails
     */
    public static String encrypt(String value) throws GeneralSecurityException
    {
        SecretKey key = s_key;
        if (key == null)
        {
            throw new GeneralSecurityException("The encryption provider is not initialized");
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for every value, as GCM must not reuse an IV with one key. The same
        // secret therefore encrypts differently each time.
        s_random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
        // Layout: 12-byte IV, cipher text, 16-byte tag. Example: an 8-byte password gives 12 + 8 +
        // 16 = 36 bytes, which is 48 base64 chars, or 53 with the prefix.
        return PREFIX + StringUtil.toBase64String(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * @return the decrypted value, or the value itself when it cannot be decrypted (not encrypted, provider not
     *         initialized, other key, damaged value)
     */
    public static String decrypt(String value)
    {
        SecretKey key = s_key;
        if (!isEncrypted(value) || key == null)
        {
            return value;
        }
        try
        {
            byte[] data = StringUtil.fromBase64String(value.substring(PREFIX.length()));
            // 12 bytes or less holds no cipher text.
            if (data == null || data.length <= IV_LENGTH)
            {
                return value;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // Another key or damaged data fails the tag check with AEADBadTagException, and the
            // catch then returns the value as given.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        }
        catch (GeneralSecurityException e)
        {
            s_logger.log(Level.WARNING, "Failed decrypting a secured value: " + e);
            return value;
        }
    }

    /** Keeps the (decrypted) registration key of the agent. */
    public static void setRegistrationKey(String registrationKey)
    {
        // Once non-null, CommonProperty returns it for oracle.apmaas.common.registrationKey
        // instead of any configured value.
        s_registrationKey = registrationKey;
    }

    /** @return the registration key set by the agent startup, or null */
    public static String getRegistrationKey()
    {
        return s_registrationKey;
    }
}
