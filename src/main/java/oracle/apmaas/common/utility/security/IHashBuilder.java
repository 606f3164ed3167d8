package oracle.apmaas.common.utility.security;

/**
 * Builds a digest over a sequence of values; the same sequence always gives the same hash.
 */
public interface IHashBuilder
{
    /** Adds a text value (UTF-8); null is accepted and differs from the empty string. */
    void add(String value);

    /** Adds a byte value; null is accepted and differs from an empty array. */
    void add(byte[] value);

    /** @return the digest of all values added, as lower case hex */
    String getHashAsHexString();
}
