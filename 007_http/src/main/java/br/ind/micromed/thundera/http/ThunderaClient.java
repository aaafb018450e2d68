/*
 * Holds one shared pooled Apache HttpClient that the request classes fetch through client(). After
 * Spring builds the bean, initialize creates a direct client. proxy(...) tears that client down
 * and rebuilds it to route through an HTTP proxy with preemptive Basic authentication, and it
 * remembers its arguments. shutdow closes everything and rebuilds the client the same way, direct
 * or through the remembered proxy. The pool must always be assigned to manager before
 * httpClientBuilder runs, because the builder reads that field rather than taking the pool as an
 * argument.
 */
package br.ind.micromed.thundera.http;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.springframework.stereotype.Component;

@Component
public class ThunderaClient {

	/**
	 * Client in current use; null after a teardown or if building failed, which is why callers
	 * test client() for null.
	 */
	private CloseableHttpClient httpClient;
	/**
	 * Pool behind httpClient; closed and replaced together with it so the two never refer to
	 * different generations.
	 */
	private PoolingHttpClientConnectionManager manager;
	/**
	 * Last proxy arguments as host, port, user, password; null means direct connections, and
	 * shutdow uses it to pick the rebuild path.
	 */
	private Object[] proxy;

	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36 Thundera/4.3";
	/**
	 * 120000 ms (two minutes), used for connect, socket read and pool-lease timeouts alike.
	 */
	private static final int TIMEOUT = 120000;

	/**
	 * Exceptions are only logged, leaving httpClient null so request classes return empty
	 * responses.
	 */
	@PostConstruct
	protected void initialize() {
		try {
			manager = poolingHttpClientConnectionManager();
			// Three nulls make httpClientBuilder skip its proxy branch.
			HttpClientBuilder builder = httpClientBuilder(null, null, null);
			httpClient = builder.build();
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns this for chaining; on failure the error is logged and the client may be left null.
	 */
	public synchronized ThunderaClient proxy(String host, int port, String user, char[] password) {
		try {
			// Saved before anything can fail, so a later shutdow replays these same arguments.
			proxy = new Object[] { host, port, user, password };

			// This local HttpHost shadows the proxy field from here to the end of the method.
			HttpHost proxy = new HttpHost(host, port, "http");
			CredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, new String(password)));

			// Token for the Basic header, e.g. user "a" and password "b" give "a:b", encoded as
			// "YTpi".
			String auth = Base64.encodeBase64String(new String(user + ":" + new String(password)).getBytes());

			// Old pool and client are closed before the replacements are built.
			closeAll();

			manager = poolingHttpClientConnectionManager();
			HttpClientBuilder builder = httpClientBuilder(proxy, provider, auth);
			httpClient = builder.build();

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return this;
	}

	/**
	 * Synchronized so callers see the fields as last set by proxy or shutdow.
	 */
	public synchronized CloseableHttpClient client() {
		return httpClient;
	}

	/**
	 * Not synchronized itself; it is reached from proxy, which already holds the lock, and the
	 * nested synchronized call re-enters it.
	 */
	private void closeAll() {
		try {
			if (client() != null) {
				// Prunes expired and idle connections before the pool itself is closed.
				closeExpiredConnections();
				manager.close();
				httpClient.close();
				httpClient = null;
				manager = null;
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public synchronized void closeExpiredConnections() {
		try {
			if (client() != null) {
				manager.closeExpiredConnections();
				// Also drops connections idle for more than 5 seconds.
				manager.closeIdleConnections(5, TimeUnit.SECONDS);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Does nothing when the client is already null, so it never rebuilds a client that failed to
	 * build.
	 */
	public synchronized void shutdow() {
		try {
			if (client() != null) {

				closeExpiredConnections();
				manager.close();
				httpClient.close();
				httpClient = null;
				manager = null;

				// When proxy is replayed, its closeAll finds the client already null and skips
				// closing again.
				if (proxy == null)
					initialize();
				else
					proxy((String) proxy[0], (Integer) proxy[1], (String) proxy[2], (char[]) proxy[3]);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * If the TLS setup throws, registry stays null and the pool uses the library's default socket
	 * factories.
	 */
	private PoolingHttpClientConnectionManager poolingHttpClientConnectionManager() {
		PoolingHttpClientConnectionManager manager = null;
		Registry<ConnectionSocketFactory> registry = null;

		try {
			SSLContext context = SSLContexts.custom().useTLS().build();

			// Allows TLSv1.2, TLSv1.1 and TLSv1; null cipher suites keep the defaults, with
			// browser-compatible hostname checking.
			SSLConnectionSocketFactory connectionSocketFactory = new SSLConnectionSocketFactory(context, new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" }, null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			registry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", connectionSocketFactory).build();

		} catch (Exception e) {}

		// Falls back to the default registry when the TLS setup fails
		manager = (registry != null) ? new PoolingHttpClientConnectionManager(registry) : new PoolingHttpClientConnectionManager();
		// At most 30 connections overall and 15 per route, so a single host can take at most half
		// of the pool.
		manager.setMaxTotal(30);
		manager.setDefaultMaxPerRoute(15);

		return manager;
	}

	private RequestConfig requestConfig() {
		// Expect-continue is off, so request bodies go out without waiting for a 100 response; the
		// stale-connection check is also off.
		RequestConfig config = RequestConfig.custom().setSocketTimeout(TIMEOUT).setConnectTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).setExpectContinueEnabled(false).setStaleConnectionCheckEnabled(false)
				.build();
		return config;
	}

	/**
	 * Builds an interceptor that primes Basic proxy credentials on the first request, before any
	 * challenge comes back.
	 */
	private HttpRequestInterceptor httpRequestInterceptor(final String host, final int port, final String auth) {
		HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);

				// Acts only while no scheme is set yet for this exchange, so later requests in the
				// same context are left alone.
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(host, port);
					// Looks up credentials by the proxy's host and port, the same scope proxy()
					// registered; with none found, nothing is primed.
					Credentials creds = credsProvider.getCredentials(authScope);
					if (creds != null) {
						BasicScheme scheme = new BasicScheme();
						// Feeds the scheme a synthetic "BASIC <token>" challenge so it is ready
						// without a real 407 round trip.
						scheme.processChallenge(new BasicHeader("Proxy-Authenticate", new StringBuilder("BASIC ").append(auth).toString()));
						authState.setState(AuthProtocolState.CHALLENGED);
						authState.update(scheme, creds);
					}
				}
			}
		};
		return preemptiveAuth;
	}

	/**
	 * With any argument null, the builder produces a direct client.
	 */
	private HttpClientBuilder httpClientBuilder(HttpHost proxy, CredentialsProvider provider, String auth) {

		RequestConfig config = requestConfig();

		// Zero retries, sent requests are never retried, cookies are disabled and the fixed user
		// agent is sent.
		HttpClientBuilder builder = HttpClients.custom().setConnectionManager(manager).setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)).setDefaultRequestConfig(config).setUserAgent(USER_AGENT)
				.setDefaultSocketConfig(SocketConfig.custom().setTcpNoDelay(true).setSoTimeout(TIMEOUT).build()).disableCookieManagement()
				.addInterceptorFirst(new HttpRequestInterceptor() {
					@Override
					public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
						// Every request carries these no-cache headers.
						request.addHeader(new BasicHeader("Cache-Control", "max-age=0, no-cache, no-store"));
						request.addHeader(new BasicHeader("Pragma", "no-cache"));
						request.addHeader(new BasicHeader("Expires", "-1"));
					}
				});

		// proxy() always supplies all three values and initialize none, so this branch runs only
		// for proxied clients.
		if (proxy != null && provider != null && auth != null)
			builder.setProxy(proxy).setDefaultCredentialsProvider(provider).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).addInterceptorFirst(httpRequestInterceptor(proxy.getHostName(), proxy.getPort(), auth));

		return builder;
	}
}
