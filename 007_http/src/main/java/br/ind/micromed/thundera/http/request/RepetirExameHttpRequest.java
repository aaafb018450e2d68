/*
 * Sends the server a status request for one exam, posting uuid and mensagem with model=status to a
 * status path whose last segment comes from the caller's PATH. It reports whether the server
 * answered 200. The injected ThunderaClient supplies the HTTP client. The finally block always
 * hands the request objects to HttpUtils.destroy, and a refused host connection clears the
 * session's server-enabled flag.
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point or bean lookup a fresh instance, and doRequest itself
 * keeps all request state in locals.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RepetirExameHttpRequest {

	@Autowired
	private ThunderaClient client;

	public enum KeyParam {URL, UUID, MENSAGEM, PATH}
	public enum KeyResponse {HABILITADO}

	@SuppressWarnings("resource")
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> requestParams) {


		// Left empty when the client is null or an exception is caught, which callers must treat
		// differently from HABILITADO false.
		Map<KeyResponse, Object> response = new HashMap<>();

		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;


		try {

			// PATH is appended as given after the status prefix, so base X with path p gives
			// X/thundera/service/exame/status/p. A missing entry formats as the text null.
			String url = String.format("%s%s%s", (String) requestParams.get(KeyParam.URL), "/thundera/service/exame/status/", (String) requestParams.get(KeyParam.PATH));
			String uuid = (String) requestParams.get(KeyParam.UUID);
			String mensagem = (String) requestParams.get(KeyParam.MENSAGEM);

			CloseableHttpClient httpClient = client.client();

			if(httpClient == null)
				return response;

			List <NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("model", "status"));
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("mensagem", mensagem));

			httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// The code is logged before it is mapped, so the debug log also shows answers other
			// than 200.
			ThunderaLog.debug("Operação HTTP -> Pedido de repetição do Exame para Remoto. Retorno: " + statusCode);

			// Only 200 counts as success, so any other code, including other 2xx codes, maps to
			// false.
			if(statusCode == 200)
				response.put(KeyResponse.HABILITADO, true);
			else 
				response.put(KeyResponse.HABILITADO, false);

		} catch (HttpHostConnectException e) {
			// Only a failed host connection clears the shared server flag. The other failures are
			// just logged.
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
