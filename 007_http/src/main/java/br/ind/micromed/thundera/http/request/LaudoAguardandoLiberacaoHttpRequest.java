/*
 * Fetches from the server the reports awaiting release for one uuid and localidade, posting them
 * as form fields with model=analise to a fixed path under the caller's base URL. It returns an
 * enabled flag plus the unzipped response as UTF-8 text. The injected ThunderaClient gives the
 * HTTP client and ThunderaZip unpacks a 200 body. The finally block always passes the request
 * objects to HttpUtils.destroy, and a refused host connection clears the session's server-enabled
 * flag.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class LaudoAguardandoLiberacaoHttpRequest {

	@Autowired
	private ThunderaClient client;

	@Autowired
	private ThunderaZip zip;

	public enum KeyParam {URL, UUID, LOCALIDADE}
	public enum KeyResponse {HABILITADO, JSON}

	@SuppressWarnings("resource")
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> requestParams) {




		// Stays empty when the client is null or an exception is caught, so a missing HABILITADO
		// key means no answer was read.
		Map<KeyResponse, Object> response = new HashMap<>();

		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;

		try {

			String url = String.format("%s%s", (String) requestParams.get(KeyParam.URL), "/thundera/service/exame/laudo/aguardando-liberacao");
			String uuid = (String) requestParams.get(KeyParam.UUID);
			String localidade = (String) requestParams.get(KeyParam.LOCALIDADE);

			CloseableHttpClient httpClient = client.client();

			// Returning here still runs the finally block, with null response, request and entity.
			if(httpClient == null)
				return response;

			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("model", "analise"));
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("localidade", localidade));

			httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// 200 gives HABILITADO true with the body, 403 gives true with no JSON, and any other
			// code gives false with no JSON.
			if(statusCode == 200) {

				response.put(KeyResponse.HABILITADO, true);
				byte[] buf = zip.unzip(httpEntity.getContent());
				String bString = new String(buf, "UTF-8");
				// Dropping the byte array reference leaves only the decoded string holding the
				// body for the rest of the method.
				buf = null;

				// The text null and an empty array [] both become a Java null, so callers only
				// need a null check on JSON.
				response.put(KeyResponse.JSON, bString.equals("null") || bString.equals("[]") ? null : bString);
			} else if(statusCode == 403) {
				response.put(KeyResponse.HABILITADO, true);
				response.put(KeyResponse.JSON, null);
			} else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.JSON, null);
			}

		} catch (HttpHostConnectException e) {
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (ClientProtocolException e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (Exception e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		}finally{

			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}

		return response;

	}

}
