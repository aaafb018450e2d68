/*
 * Releases the resources of one finished request in order: the response, its entity, the client's
 * expired connections and the request, ignoring any exception.
 */
package br.ind.micromed.thundera.http.util;

import br.ind.micromed.thundera.http.ThunderaClient;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public final class HttpUtils {

	public static void destroy(ThunderaClient client, CloseableHttpResponse response, HttpRequestBase method, HttpEntity entity) {
	
		// An exception at any step ends the sequence there, so the later cleanup calls are
		// skipped.
		try {
			response.close();
			EntityUtils.consumeQuietly(entity);
			client.closeExpiredConnections();
			if(method != null) {
				method.reset();
			}
			if(entity != null) {
				EntityUtils.consume(entity);
			}
		}catch(Exception ex) {
			// cleanup failures are ignored
		}
	}
	
}
