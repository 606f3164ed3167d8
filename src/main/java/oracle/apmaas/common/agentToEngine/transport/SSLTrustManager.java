package oracle.apmaas.common.agentToEngine.transport;

import java.security.KeyStore;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Builds the TLS socket factory of the HTTP transport: a TLS context that trusts the JVM's
 * trust store (cacerts, or the one named by javax.net.ssl.trustStore). Built once.
 */
public class SSLTrustManager
{
	private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.transport");

	private static SSLSocketFactory s_socketFactory;

	/**
	 * synchronized so that concurrent first callers build only one factory.
	 */
	public static synchronized SSLSocketFactory getSocketFactory()
	{
		if (s_socketFactory == null)
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the JVM default trust store.
				tmf.init((KeyStore) null);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);
				s_socketFactory = context.getSocketFactory();
			}
			catch (Exception e)
			{
				s_logger.log(Level.WARNING, "Could not initialize the TLS context, using the JVM default socket factory", e);
				// The fallback is cached like a built factory, so a failed build is not retried on
				// later calls.
				s_socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}
		return s_socketFactory;
	}
}
