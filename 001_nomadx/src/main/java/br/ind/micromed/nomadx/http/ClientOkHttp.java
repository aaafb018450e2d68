/*
 * Holds one process-wide OkHttpClient and rebuilds it when proxy use changes. getInstance creates
 * the singleton lazily, and its constructor builds a direct client. Callers pass the current
 * Webservice to useProxy before each request and only then fetch okHttpClient, because useProxy
 * may replace the static client. The static proxyEnable flag records whether the current client
 * goes through a proxy.
 */
package br.ind.micromed.nomadx.http;

import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;

public class ClientOkHttp {

	private static ClientOkHttp clientOkHttp;

	/**
	 * Static, so every holder of the instance sees the client that useProxy built most recently.
	 */
	private static OkHttpClient client;
	private static boolean proxyEnable = false;
	
	private ClientOkHttp() {
		client = configuraClienteHttp().build();		
	}
		
	public static ClientOkHttp getInstance() {
		if (clientOkHttp == null) {
			clientOkHttp = new ClientOkHttp();
		}
		return clientOkHttp;
	}
	
	/**
	 * Base builder shared by the direct and proxied clients. It sets 10 s connect and write
	 * timeouts and a 30 s read timeout. It also accepts the TLS spec and CLEARTEXT, so both https
	 * and plain http URLs work.
	 */
	private OkHttpClient.Builder configuraClienteHttp(){
		final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
        		.connectionSpecs(Arrays.asList(connectionSpec(), ConnectionSpec.CLEARTEXT))
        		.connectionPool(connectionPool())
        		.connectTimeout(10, TimeUnit.SECONDS)
        		.writeTimeout(10, TimeUnit.SECONDS)
        		.readTimeout(30, TimeUnit.SECONDS);

		return clientBuilder;
	}

	private ConnectionSpec connectionSpec(){
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
		        .tlsVersions(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
		        .cipherSuites(
		                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
		                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
		                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
		                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
		                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
		                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
		                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
		                CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
		                CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
		                CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
		                CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
		                CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
				.build(); 
		return spec;
	}
	
	private ConnectionPool connectionPool(){
		// Keeps at most 2 idle connections and closes each one after 30 s idle.
		return new ConnectionPool(2, 30, TimeUnit.SECONDS);
	}
		
	public OkHttpClient okHttpClient() {
		return client;
	}

	public void useProxy(final Webservice webservice) {
		try {
			if (webservice.isUsaProxy()) {
				// Once a proxied client exists, later calls return here and keep its proxy address
				// and authenticator unchanged.
				if (proxyEnable) {
					return;
				} else {
					// The old client's idle connections are closed before it is replaced, because
					// the new client gets its own pool.
					client.connectionPool().evictAll();
					final Authenticator proxyAuthenticator = new Authenticator() {
						@Override
						public Request authenticate(Route route, Response response) throws IOException {
							// Credentials are read from the captured Webservice only when OkHttp
							// asks the authenticator, after the proxy answers with a 407
							// challenge.
							final String credential = Credentials.basic(webservice.getUsuarioProxy(), webservice.getSenhaProxy());
							return response.request().newBuilder()
									.header("Proxy-Authorization", credential)
									.header("Proxy-Authenticate", credential).build();
						}
					};
					client = configuraClienteHttp().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(webservice.getEnderecoProxy(), webservice.getPortaProxy())))
							.proxyAuthenticator(proxyAuthenticator).build();
					proxyEnable = true;
				}
			} else {
				// Without a proxy, the direct client is rebuilt on every call, not only when
				// switching away from a proxy.
				client.connectionPool().evictAll();
				client = configuraClienteHttp().build();
				proxyEnable = false;
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

}
