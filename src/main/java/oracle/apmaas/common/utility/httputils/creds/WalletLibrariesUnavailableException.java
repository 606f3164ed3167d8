package oracle.apmaas.common.utility.httputils.creds;

/**
 * Thrown when the credentials are configured in an Oracle Wallet, which this agent cannot read (the Oracle
 * Wallet libraries are not part of it).
 */
public class WalletLibrariesUnavailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the credential lookups that throw it declare nothing; callers that want to go
     * on must catch it.
     */
    public WalletLibrariesUnavailableException(String message)
    {
        super(message);
    }
}
