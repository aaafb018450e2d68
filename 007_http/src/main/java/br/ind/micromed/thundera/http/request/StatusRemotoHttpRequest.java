/*
 * Asks the server whether remote mode is authorized. doRequest takes URL, UUID, BUILD and MAC from
 * the caller's map and posts them as a UTF-8 form to the URL plus a fixed status path, with
 * MENSAGEM sent as a request header. A 200 reply yields HABILITADO true, and the response body
 * becomes MENSAGEM; any other status yields false with an empty message. Every failure is logged
 * and swallowed, and a refused connection also marks the server disabled in SessionUtil. Response,
 * request and entity go to HttpUtils.destroy on every exit path.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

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
public class StatusRemotoHttpRequest {
	@Autowired
	private ThunderaClient client;

	public static enum KeyParam {
		URL, UUID, BUILD, MAC, MENSAGEM
	}

	public static enum KeyResponse {
		HABILITADO, MENSAGEM
	}

	/**
	 * Returns an empty map, with no HABILITADO key, when the client is null or an exception is
	 * thrown before the status is read, so callers must treat a missing key differently from
	 * false. Map values are cast to String, so a non-String value raises ClassCastException, which
	 * the last catch logs.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<>();
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		try {

			String system = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/remoto/autorizacao/status");
			String uuid = (String) map.get(KeyParam.UUID);
			String build = (String) map.get(KeyParam.BUILD);
			String mac = (String) map.get(KeyParam.MAC);
			String mensagem = (String) map.get(KeyParam.MENSAGEM);
			CloseableHttpClient httpClient = this.client.client();

			if (httpClient == null) {
				return response;
			}

			List<NameValuePair> entity = new ArrayList<>(4);
			entity.add(new BasicNameValuePair("model", "remoto"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			entity.add(new BasicNameValuePair("build", build));
			entity.add(new BasicNameValuePair("mac", mac));

			httpPost = new HttpPost(system);
			httpPost.addHeader("mensagem", mensagem);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			ThunderaLog.debug("Operação HTTP -> Status Remoto. Retorno: " + String.valueOf(code));
			// Only exactly 200 counts as enabled; a 204 or a redirect code falls to the else
			// branch.
			if (code == 200) {
				response.put(KeyResponse.HABILITADO, true);
				response.put(KeyResponse.MENSAGEM, "");
				byte[] buffer = IOUtils.toByteArray(httpEntity.getContent());
				// bodies of two bytes or less leave the message empty
				if (buffer.length > 2) {
					response.put(KeyResponse.MENSAGEM, new String(buffer, "UTF-8"));
				}
			} else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.MENSAGEM, "");
			}
		} catch (HttpHostConnectException ex) {
			// Only a refused host connection clears the server flag; other I/O or protocol errors
			// are just logged.
			SessionUtil.setEnabledServer(false);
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
