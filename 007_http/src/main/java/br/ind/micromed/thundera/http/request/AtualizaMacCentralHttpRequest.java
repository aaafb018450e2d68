/*
 * Posts this device's UUID and MAC addresses as a UTF-8 form to the central update-mac service on
 * the shared ThunderaClient. The result is a map whose single flag reflects whether the server
 * answered 200. Failures are logged and give an empty map.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection a new instance, while the injected ThunderaClient stays
 * shared.
 */
@Component
@Scope("prototype")
public class AtualizaMacCentralHttpRequest {

	@Autowired
	private ThunderaClient client;

	/**
	 * URL is the server base that the fixed service path is appended to; the other keys fill form
	 * fields.
	 */
	public enum KeyParam {
		URL, UUID, MAC, MACS;
	}

	public enum KeyResponse {
		HABILITADO;
	}

	/**
	 * Returns an empty map when the client is null or any exception occurs; otherwise HABILITADO
	 * is always set.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;

		try {

			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/central/autorizacao/update-mac");
			String uuid = (String) map.get(KeyParam.UUID);
			String mac = (String) map.get(KeyParam.MAC);
			String macs = (String) map.get(KeyParam.MACS);

			CloseableHttpClient httpClient = client.client();
			// This early return still passes through finally, with all three resources still null.
			if (httpClient == null)
				return response;

			List<NameValuePair> entity = new ArrayList<NameValuePair>(4);
			// The model field tells the server which device kind is reporting; here it is
			// "central".
			entity.add(new BasicNameValuePair("model", "central"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			// MAC goes in as "used" and MACS as "mac".
			entity.add(new BasicNameValuePair("used", mac));
			entity.add(new BasicNameValuePair("mac", macs));

			httpPost = new HttpPost(base);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			
			int code = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200, including redirects, is reported as false.
			if (code == HttpStatus.SC_OK)
				response.put(KeyResponse.HABILITADO, true);
			else
				response.put(KeyResponse.HABILITADO, false);

		} catch (HttpHostConnectException ex) {
			// Every catch logs only the class name and message, then returns the map as filled so
			// far, which is empty.
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
			return response;
		} catch (UnsupportedEncodingException ex) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
			return response;
		} catch (ClientProtocolException ex) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
			return response;
		} catch (Exception ex) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
			return response;
		} finally {
			// Runs on every path, passing whichever of these are still null.
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}

		return response;
	}
}
