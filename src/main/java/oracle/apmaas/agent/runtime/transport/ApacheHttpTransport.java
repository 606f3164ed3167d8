package oracle.apmaas.agent.runtime.transport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.common.agentToEngine.base.IObservationSet;
import oracle.apmaas.common.agentToEngine.emaas.BaseService;
import oracle.apmaas.common.agentToEngine.emaas.SecurityServiceRegistrationData;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.transport.BaseHttpTransport;
import oracle.apmaas.common.agentToEngine.transport.SSLTrustManager;
import oracle.apmaas.common.utility.InputStreamCounter;
import oracle.apmaas.common.utility.OutputStreamCounter;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.UriUtil;
import oracle.apmaas.common.utility.httputils.creds.ProxyCredentialsFetcher;
import oracle.apmaas.common.utility.property.CommonProperty;
import oracle.apmaas.common.utility.property.DynamicPropertyInt;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;

/**
 * The HTTP client, connection pool and request count are static and shared by every instance; the
 * request, response, URL and byte counts belong to each instance.
 */
public class ApacheHttpTransport extends BaseHttpTransport
{
	BufferedReader bufferedReader;
	String urlPath;
	private int m_readBytes = 0;
	private int m_writtenBytes = 0;
	private int m_sentTime = 0;

	private InputStreamCounter m_inputStreamCounter; //for stats and debug logging only

	private static CloseableHttpClient httpClient = null;
	private static PoolingHttpClientConnectionManager manager = null;
	private static int requestCount = 0;
	
	HttpRequestBase httpRequest;
	HttpResponse httpResponse;
	
	private static final String HTTP_SCHEME = "http";
	private static final String HTTPS_SCHEME = "https";
	
	/**
	 * Number of requests after which idle pooled connections are closed.
	 * A value of 0 or less disables the refresh.
	 */
	public static DynamicPropertyInt s_connectionRefreshCount = new DynamicPropertyInt("oracle.apmaas.agent.connectionRefreshCount", 100);
	
	/**
	 * Configurable socket timeout
	 */
	public static final int SOCKET_TIMEOUT = CommonProperty.getInt("oracle.apmaas.agent.transport.socketTimeOut", 120000);

	/**
	 * URL scheme to use when connecting to the proxy. Use https when using an HTTPS proxy
	 */
	private static final String PROXY_SCHEME = GlobalDefinitions.getProperty("oracle.apmaas.agent.transport.proxyScheme", "http");
	
    private static final String NTLM_WORKSTATION = GlobalDefinitions.getProperty("oracle.apmaas.agent.transport.proxy.ntlm.workstation", "");
    
	public void setupConnection(BaseService service) throws Exception
	{
		this.urlPath = service.getBaseUrl();
		service.appendUrlSuffix();
		// This unlocked check is repeated inside the synchronized createHttpClient, so concurrent
		// first calls still build only one shared client.
		if (httpClient == null)
		{
			createHttpClient();
		}
		// Close idle pooled connections if it's time.
		if (needConnectionRefresh())
		{
			manager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
			requestCount = 0;
		}
		// Any method other than GET is sent as POST.
		if ("GET".equals(getHttpMethod()))
			httpRequest = new HttpGet(this.urlPath);
		else
			httpRequest = new HttpPost(this.urlPath);

		// Must follow request creation, because appendHeader drops headers while httpRequest is
		// null.
		appendHeader("Content-type", "application/json");
	}
	
	/**
	 * Check whether the pooled connections are due for refresh.
	 * 
	 * @return <code>true</code> if at least as many requests have been processed as the threshold
	 *           specified by s_connectionRefreshCount.
	 */
	private static boolean needConnectionRefresh()
	{
		// Example with the default 100: after 100 counted requests, the next setupConnection or
		// close closes every idle pooled connection and restarts the count. Connections in use are
		// not idle and stay open.
		return (s_connectionRefreshCount.value > 0) && (requestCount >= s_connectionRefreshCount.value);
	}
	
	/**
	 * Add proxy support when creating the HTTP client.
	 * 
	 * @param clientBuilder
	 *            an {@link HttpClientBuilder} instance
	 * @param registryBuilder
	 *            the socket factory registry being built
	 */
	private static void setupProxy(HttpClientBuilder clientBuilder,
			RegistryBuilder<ConnectionSocketFactory> registryBuilder)
	{
		if (!StringUtil.isEmpty(proxyHost))
		{			
			// Register the plain socket factory when the proxy itself is reached over plain HTTP.
			if (HTTP_SCHEME.equals(PROXY_SCHEME)) {
				// An https proxy is reached through the https factory registered in
				// createHttpClient. A plain http proxy needs its own entry here.
				registryBuilder.register(HTTP_SCHEME, PlainConnectionSocketFactory.getSocketFactory());
			}
			HttpHost proxy = new HttpHost(proxyHost, proxyPort, PROXY_SCHEME);
			clientBuilder.setProxy(proxy);
			// Read proxy username and password if existing
			String proxyCredentials = ProxyCredentialsFetcher.getOrReadCredentials();
			if (proxyCredentials != null)
			{
				if ( proxyCredentials.startsWith( "Basic " ) )
				{
					String userPass = getUserPassFromBasicToken( proxyCredentials );
					if ( userPass != null )
					{
						CredentialsProvider provider = new BasicCredentialsProvider();
						// The credentials apply to any host on the proxy port, not only the proxy
						// host.
						provider.setCredentials( new AuthScope( AuthScope.ANY_HOST, ApacheHttpTransport.proxyPort ),
								new UsernamePasswordCredentials( userPass ) );
					    clientBuilder.setDefaultCredentialsProvider(provider);
				    }
				}
				else
				{
					// NTLM credentials in the form [domain/]user[:password]
					String user;
					String domain = null;
			    	String password = null;
			    	// Example: "dom/usr:pw" gives domain "dom", user "usr" and password "pw". Only
			    	// the first colon and first slash split the text, so the password may contain
			    	// colons. Without a slash, indexOf gives -1 and the whole part becomes the
			    	// user with a null domain.
			    	int atColon = proxyCredentials.indexOf( ':' );
			    	String domainAndUsername;
			    	if (atColon >= 0)
			    	{
			    		domainAndUsername = proxyCredentials.substring( 0, atColon );
			        	password = proxyCredentials.substring( atColon + 1 );
			    	}
			    	else
			    	{
			    		domainAndUsername = proxyCredentials;
			    		password = null;
			    	}
			    	int atSlash = domainAndUsername.indexOf( '/' );
			    	user = domainAndUsername.substring( atSlash + 1 );
			    	if ( atSlash >= 0 )
			    		domain = domainAndUsername.substring( 0, atSlash );
			    	CredentialsProvider provider = new BasicCredentialsProvider();
					provider.setCredentials(new AuthScope( AuthScope.ANY_HOST, ApacheHttpTransport.proxyPort),
						new NTCredentials( user, password, ApacheHttpTransport.NTLM_WORKSTATION, domain ) );
					clientBuilder.setDefaultCredentialsProvider(provider);
				}
			}
		}
	}
	
	
    public void appendPath(String toAppend)
	{
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "Appending path " + toAppend + " to url " + getUrl());

		this.urlPath = UriUtil.combinePaths(this.urlPath, toAppend);

	}

	@Override
	public void appendQueryParams(Map<String, String> queryParams)
	{
		try
		{
			String queryString = UriUtil.createQueryString(queryParams);
			this.urlPath = UriUtil.appendQueryString(this.urlPath, queryString);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Error appending query params to url " + getUrl(), e);
		}
	}

	@Override
	public void appendHeader(String name, String value)
	{
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "Appending header " + name + " for call to " + getUrl());

		// Headers appended before setupConnection are dropped without any error.
		if (httpRequest != null)
			httpRequest.addHeader(name,value);
	}

	public boolean invoke()
	{
		boolean successful = false;

		try
		{
			if (httpRequest != null)
			{
				long startTime = System.currentTimeMillis();		
				//get dataset to send (will be null for gets, non-null for post)
				IWriteableSet set = getSetToSend();
	
				if (set != null)
				{
					// Build a byte array entity to send instead of streaming
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					OutputStreamCounter out = new OutputStreamCounter(baos);
					set.write(out);
					((HttpPost)httpRequest).setEntity(new ByteArrayEntity(baos.toByteArray()));
					out.flush();
					out.close();
					// Finest stats count
					if (set instanceof IObservationSet || set instanceof SecurityServiceRegistrationData) // not counting HTTP headers in computation
						m_writtenBytes += out.getCount();
				}

				if (s_connectionRefreshCount.value > 0)
					requestCount++;

				httpResponse = httpClient.execute(httpRequest);
				int status = httpResponse.getStatusLine().getStatusCode();
				setStatus(status);
				// Measured from before serialization, so this includes writing the body as well as
				// the round trip.
				m_sentTime = (int)(System.currentTimeMillis() - startTime);	
				// Success means a response arrived. Any status, including 4xx and 5xx, still
				// returns true and is left to getStatus.
				successful = true;
			}
		}
		catch (javax.net.ssl.SSLHandshakeException e)
		{
			// These SSL exceptions extend IOException and must be caught before it. Every caught
			// failure returns false; runtime exceptions are not caught here.
			logger.log(Level.WARNING, new StringBuilder().append("Error connecting to ").append(this.urlPath).append("\n ")
				.append("Unable to establish SSL connection to destination server. The current Java version may not support TLS 1.2 cryptographic protocol. \n ")
				.append("(set -Djavax.net.debug=ssl to confirm this, since this exception could happen for other reasons too) \n ")
				.append("If confirmed, the solution is to either update Java to a version that supports TLS 1.2 (Java 1.6.0_121 or later) OR \n ")
				.append("send the agent traffic through an Oracle Gateway Agent").toString(), e);
		}
		catch (javax.net.ssl.SSLPeerUnverifiedException e)
		{
			logger.log(Level.WARNING, new StringBuilder().append("Error connecting to ").append(this.urlPath).append("\n ")
				.append("If this error was NOT preceded by a certificate warning, it may indicate that this Java version \n ")
				.append("does not support the cryptographic protocol allowed by the destination server. \n ")
				.append("(set -Djavax.net.debug=ssl to confirm this, since this exception could happen for other reasons too) \n ")
				.append("If confirmed, the solution is to either update Java to a version that supports TLS 1.2 (Java 1.6.0_121 or later) OR \n ")
				.append("send the agent traffic through an Oracle Gateway Agent").toString(), e);
		}
		catch (javax.net.ssl.SSLKeyException e)
		{
			Throwable cause = e.getCause();
			if (cause != null && (cause instanceof NoSuchAlgorithmException))
			{
				logger.log(Level.WARNING, new StringBuilder().append("Error connecting to ").append(this.urlPath).append("\n ")
						.append("Please ensure your java extensions libraries are from the same JDK version as your JRE libraries.\n ")
						.append("For example if you are using -Djava.ext.dirs option, please ensure it points to the matching library for your JRE, eg extensions and jre from JDK7.\n ")
						.append("This kind of error can occur when extension libraries from JDK 6 are combined with a JDK 7 JRE.\n ")
						.append("In such cases the JRE expects certain algorithms that are not supported in older JDK extensions.").toString(), e);
			}
			else
			{
				logger.log(Level.WARNING, "Error connecting to " + this.urlPath, e);
			}
		}
		catch (IOException e)
		{
			// We had an exception executing the command - log it.
			logger.log(Level.WARNING, "Error connecting to " + this.urlPath, e);
		}

		return successful;
	}

	public void setResponseStream()
	{
		try
		{
			if (httpResponse != null)
			{
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null)
				{
					if (getStatus() >= 400)
					{
						// Error. The reader is only kept so that a JSON error body can still be read;
						// such reads are not counted.
						m_inputStreamCounter = new InputStreamCounter(null);
						// The counter is always set together with the reader, because the response
						// readers call getCount whenever bufferedReader is non-null. This reader
						// bypasses the counter, so error body bytes never reach m_readBytes.
						bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
					}
					else
					{
						// counter is only used for finest logging
						m_inputStreamCounter = new InputStreamCounter(entity.getContent());
						bufferedReader = new BufferedReader(new InputStreamReader(m_inputStreamCounter, "UTF-8"));
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error getting response stream for call to " + this.urlPath, e);
		}
	}

	public String getResponseHeader(String headerName)
	{
		String headerValue = null;

		if (httpResponse != null)
		{
			Header header = httpResponse.getFirstHeader(headerName);
			if (header != null)
				headerValue = header.getValue();
		}

		return headerValue;
	}	

	public JsonNode getResponseJsonNode()
	{
		JsonNode jsonResponse = null;

		if (bufferedReader != null)
		{
			int initialCount = m_inputStreamCounter.getCount(); //for finest logging stats only

			try
			{
				jsonResponse = OBJECT_MAPPER.readTree(bufferedReader); 
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Error deserializing Json response from " + this.urlPath, e);
			}

			//log the json response if finest is set
			logJsonResponse(jsonResponse);

			m_readBytes += (m_inputStreamCounter.getCount() - initialCount);
		}

		return jsonResponse;
	}

	/**
	 * Returns the response as a string
	 * 
	 * @return a string containing the response
	 */
	public String getResponseString()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			if (bufferedReader != null)
			{
				String line;
				int initialCount = m_inputStreamCounter.getCount(); //for finest logging stats only

				while ((line = bufferedReader.readLine()) != null)
				{
					// readLine strips line endings, so a multi-line response is joined without
					// separators.
					sb.append(line);
				}

				m_readBytes += (m_inputStreamCounter.getCount() - initialCount); //finest stats only
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Error reading response string from " + this.urlPath, e);
		}

		String response = sb.toString();

		logStringResponse(response);

		return response;
	}

	public void close()
	{
		try
		{
			if (bufferedReader != null)
			{
				bufferedReader.close();
			}
			if (httpResponse != null)
			{
				// Consuming the entity lets the connection return to the pool for reuse.
				EntityUtils.consume(httpResponse.getEntity());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Failed closing the input stream from call to url " + this.urlPath, e);	
		}
		// Close idle pooled connections if it's time.
		if (needConnectionRefresh())
		{
			manager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
			requestCount = 0;
		}
	}

	public String getUrl()
	{
		return this.urlPath;
	}

	public Map<String, List<String>> getResponseHeaders()
	{
		Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

		if (httpResponse != null)
		{
			Header[] allHeaders = httpResponse.getAllHeaders();

			// Repeated headers are collected under one name in the order received. Names are
			// matched case-sensitively as map keys.
			for (Header header : allHeaders)
			{
				String headerName = header.getName();
				List<String> headerValues = responseHeaders.get(headerName);
				if (headerValues == null)
				{
					headerValues = new ArrayList<String>(1);
					headerValues.add(header.getValue());
					responseHeaders.put(headerName, headerValues);
				}
				else
				{
					headerValues.add(header.getValue());
				}
			}
		}

		return responseHeaders;
	}

	public int getReadBytesCount()
	{
		return m_readBytes;
	}

	public int getSentBytesCount()
	{
		return m_writtenBytes;
	}

	public int getSentTime()
	{
		return m_sentTime;
	}

	private static synchronized void createHttpClient()
	{
		if (httpClient == null)
		{					
			SSLSocketFactory socketFactory = SSLTrustManager.getSocketFactory();

			// SSL socket factory for the registry, skipping hostname verification if it is disabled
			SSLConnectionSocketFactory sslSocketFactory;
			// NoopHostnameVerifier accepts any host name on the certificate, while the default
			// verifier checks it against the target host.
			if (disableHostnameVerification)
			{
				sslSocketFactory = new SSLConnectionSocketFactory(
						socketFactory, NoopHostnameVerifier.INSTANCE);
			}
			else
			{
				sslSocketFactory = new SSLConnectionSocketFactory(
						socketFactory, new DefaultHostnameVerifier());
			}

			//set connection timeout and wait timeouts in the request config
			//for the http client
			RequestConfig.Builder rConfigBuilder = RequestConfig.custom();
			rConfigBuilder.setConnectTimeout(CON_TIMEOUT);
			rConfigBuilder.setSocketTimeout(SOCKET_TIMEOUT);
			RequestConfig rConfig = rConfigBuilder.build();
			
			//apply the request config and create http client with connection manager 
	        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

	         
	        //apply the request config
	        httpClientBuilder.setDefaultRequestConfig(rConfig);

	        //add the https scheme socket factory
	        RegistryBuilder<ConnectionSocketFactory> schemeRegistryBuilder = RegistryBuilder.create();
	        schemeRegistryBuilder.register(HTTPS_SCHEME, sslSocketFactory);
	        
		    if(GlobalDefinitions.isSimulatedAgent())
		    {
		    	// Apart from this case, plain http is registered only for an http proxy, so http
		    	// URLs otherwise have no socket factory.
		    	schemeRegistryBuilder.register(HTTP_SCHEME,  new PlainConnectionSocketFactory());
		    }

		    setupProxy(httpClientBuilder, schemeRegistryBuilder);

			Registry<ConnectionSocketFactory> schemeRegistry = schemeRegistryBuilder.build();

	        //add the scheme registry to the connection manager
	        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(schemeRegistry);
	
	        //set the connection manager
	        httpClientBuilder.setConnectionManager(cm);

	        //create local reference to connection manager so we can use it
	        //to close idle and expired connections
	        manager = cm;
	        	        
			httpClient = httpClientBuilder.build();

			// Reset request count for the new client
			requestCount = 0;
		}
	}

	/**
	 * @param basicToken - including the "Basic " prefix
	 * @return the username and password separated by a ':', or null on error
	 */
	private static String getUserPassFromBasicToken( String basicToken )
	{
		String userPass = null;
		try
		{
			// "Basic " is 6 characters long. The rest is decoded from Base64 as UTF-8, and any
			// failure returns null.
			String withoutBasic = basicToken.substring( "Basic ".length() );
			userPass = new String( StringUtil.fromBase64String( withoutBasic ), "UTF-8");
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, "Failed to extract user/pass from Basic proxy token" );
		}
		return userPass;
	}
	
	/**
	 * Reset connection state of the HttpClient, so that a new instance is created
	 * on the next connection setup.
	 */
	public static void resetHttpClient() {
		if (httpClient != null) {
			CloseableHttpClient temp = httpClient;
			// Clearing httpClient makes the next setupConnection build a new client and pool.
			httpClient = null;
			manager = null;
			requestCount = 0;
			try {
				// Closing can take a long time, so it is done after the shared state is cleared.
				temp.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "IOException occurred while closing http client", e);
			}
		}
	}	
}
