/*
 * Sends a user's credential, password, device UUID and point type as a JSON object to the SSO
 * authentication endpoint through the shared ThunderaClient. It turns the HTTP status into an
 * AUTENTICADO flag. A refused connection also marks the server as disabled in SessionUtil, and
 * every failure returns an empty map.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope: a new instance per injection, as LoginSso obtains one for each login.
 */
@Component
@Scope("prototype")
public class AutenticaUsuarioSsoHttpRequest {

	@Autowired
	private ThunderaClient client;

	public enum KeyParam {
		URL, 
		CREDENCIAL, 
		SENHA, 
		UUID, 
		TIPO_PONTO;
	}

	public enum KeyResponse {
		AUTENTICADO;
	}

	/**
	 * Empty map means the request never got a status; otherwise AUTENTICADO holds true for 200 and
	 * false for anything else.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;

		try {

			// Appends "/thundera/autenticacao/autenticar-sso" directly to the given base URL.
			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/autenticacao/autenticar-sso");
			String uuid = (String) map.get(KeyParam.UUID);
			String credencial = (String) map.get(KeyParam.CREDENCIAL);
			String senha = (String) map.get(KeyParam.SENHA);
			String tipoPonto = (String) map.get(KeyParam.TIPO_PONTO);

			CloseableHttpClient httpClient = client.client();
			// The early return still passes through finally, with all resources null.
			if (httpClient == null)
				return response;

			// Jackson writes a null field as JSON null rather than omitting it.
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode credencialJson = mapper.createObjectNode();
			credencialJson.put("credencial", credencial);
			credencialJson.put("senha", senha);
			credencialJson.put("uuid", uuid);
			credencialJson.put("tipoPonto", tipoPonto);

			// Produces e.g. {"credencial":"x","senha":"y","uuid":"z","tipoPonto":"t"}, sent as
			// application/json.
			String entity = mapper.writeValueAsString(credencialJson);
			httpPost = new HttpPost(base);
			httpPost.setEntity(new StringEntity(entity, ContentType.APPLICATION_JSON));
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			
			int code = httpResponse.getStatusLine().getStatusCode();
			// The debug line records the credential and status code, not the password.
			ThunderaLog.debug(new StringBuilder("Operação HTTP -> Autenticação SSO usuário \"").append(credencial).append("\". Retorno: ").append(code).toString());
			// Rejected logins and server errors alike give false here.
			if (code == HttpStatus.SC_OK)
				response.put(KeyResponse.AUTENTICADO, true);
			else
				response.put(KeyResponse.AUTENTICADO, false);

		} catch (HttpHostConnectException ex) {
		    // Only a refused or failed connection flips the session's server-enabled flag; other
		    // exceptions leave it unchanged.
		    SessionUtil.setEnabledServer(false);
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
		    // Always runs, so the response, post and entity reach HttpUtils.destroy even on error
		    // paths.
		    HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}

		return response;
	}
}
