package oracle.apmaas.common.utility.httputils.creds;

import java.nio.charset.Charset;
import java.util.Properties;

import oracle.apmaas.common.utility.StringUtil;

/**
 * Credentials of the HTTP proxy, from the agent's credentials file ({@link CredentialsFetcher}):
 * <code>oracle.apmaas.common.proxyUser</code>, <code>oracle.apmaas.common.proxyPassword</code> and, for NTLM,
 * <code>oracle.apmaas.common.proxyDomain</code>.
 */
public class ProxyCredentialsFetcher
{
    static final String USER = "oracle.apmaas.common.proxyUser";
    static final String PASSWORD = "oracle.apmaas.common.proxyPassword";
    static final String DOMAIN = "oracle.apmaas.common.proxyDomain";

    /**
     * @return null when no proxy user is configured; "domain/user[:password]" (NTLM) when a domain is
     *         configured; else the Basic token "Basic &lt;base64 of user:password&gt;"
     */
    public static String getOrReadCredentials()
    {
        Properties credentials = CredentialsFetcher.getOrReadCredentials();
        String user = credentials.getProperty(USER);
        // An empty user means no proxy authentication, whatever password or domain is set.
        if (StringUtil.isEmpty(user))
        {
            return null;
        }
        String password = credentials.getProperty(PASSWORD);
        String domain = credentials.getProperty(DOMAIN);
        if (StringUtil.isNotEmpty(domain))
        {
            // Without a password the form is "domain/user"; an empty password still adds the ':'.
            return domain + '/' + user + (password == null ? "" : ":" + password);
        }
        String userPass = user + ':' + StringUtil.nonNull(password);
        // Example: user "u" and password "p" give "u:p", encoded as UTF-8 bytes, which yields
        // "Basic dTpw".
        return "Basic " + StringUtil.toBase64String(userPass.getBytes(Charset.forName("UTF-8")));
    }
}
