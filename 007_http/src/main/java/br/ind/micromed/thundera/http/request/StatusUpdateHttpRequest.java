/*
 * Checks for an update. doRequest posts BUILD and ARQUIVO as a UTF-8 form to the URL taken
 * verbatim from the map, with no path appended. A 200 reply gives HABILITADO true and XML holding
 * the raw response body bytes; any other status gives false and a null XML. Errors are logged and
 * the map is returned as built so far, and unlike the transmission and remote-status requests, a
 * refused connection here leaves SessionUtil untouched.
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

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatusUpdateHttpRequest {
	@Autowired
	private ThunderaClient client;

	public static enum KeyParam {
		URL, BUILD, ARQUIVO
	}

	public static enum KeyResponse {
		HABILITADO, XML
	}

	/**
	 * Callers get an empty map when the client is null or the request throws. XML, when present,
	 * is a byte[] read fully into memory, not a String.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<>();
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		try {
			String build = (String) map.get(KeyParam.BUILD);
			String arquivo = (String) map.get(KeyParam.ARQUIVO);
			// Here URL is the full endpoint, not a base to which a service path is added.
			String system = (String) map.get(KeyParam.URL);
			CloseableHttpClient httpClient = this.client.client();

			if (httpClient == null) {
				return response;
			}

			List<NameValuePair> entity = new ArrayList<>(2);
			entity.add(new BasicNameValuePair("build", build));
			entity.add(new BasicNameValuePair("arquivo", arquivo));

			httpPost = new HttpPost(system);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			ThunderaLog.debug("Operação HTTP -> Status Update Thundera. Retorno: " + String.valueOf(code));

			if (code == 200) {
				response.put(KeyResponse.HABILITADO, true);
				// The body is copied into a byte array here, before the finally block hands the
				// entity to HttpUtils.destroy.
				response.put(KeyResponse.XML, IOUtils.toByteArray(httpEntity.getContent()));
			} else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.XML, null);
			}
		} catch (HttpHostConnectException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (UnsupportedEncodingException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (ClientProtocolException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (Exception ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} finally {
			HttpUtils.destroy(this.client, httpResponse, httpPost, httpEntity);
		}
		return response;
	}
}
