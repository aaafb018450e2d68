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
import org.springframework.stereotype.Component;

/**
 * Responsável por informar que o exame está com status = AGUARDANDO_LAUDO.
 */
@Component
public class StatusExameHttpRequest {

	@Autowired
	private ThunderaClient client;
	
	/**
	 * Chaves de entrada
	 */
	public static enum KeyParam { URL, UUID, CENTRAL };
	
	/**
	 * Chaves de saída
	 */
	public static enum KeyResponse { HABILITADO };

	/**
	 * <table>
	 * 	<thead>
	 * 		<th>KEY</th><th align="center">REQ/RESP</th><th>DESCRIÇÃO</th>
	 * 	</thead>
	 * 	<tbody>
	 * 		<tr>
	 * 			<td>{@link KeyParam#URL}</td><td align="center">REQ</td><td>String: URL do servidor de destino</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#UUID}</td><td align="center">REQ</td><td>String: local id (gerado pelo centro de transmissão)</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#CENTRAL}</td><td align="center">REQ</td><td>String: URL da aplicação centro de transmissão</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyResponse#HABILITADO}</td><td align="center">RESP</td><td>Boolean: true = Autorizado; false = Não Autorizado</td>
	 * 		</tr>
	 * 	</tbody>
	 * </table>
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> input) {
		// This map stays empty when the client is unavailable or an exception is caught, so
		// callers must treat a missing HABILITADO as a failed request.
		Map<KeyResponse, Object> mapRetorno = new HashMap<KeyResponse, Object>();
		
		// Declarações necessárias pelo HttpClient.
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			// Define URL base
			String endPoint = "/thundera/service/exame/status/aguardando-laudo";
			String base = String.format("%s%s", (String) input.get(KeyParam.URL), endPoint);
			
			String uuid = (String) input.get(KeyParam.UUID);
			// CENTRAL is sent as a form field next to UUID, but the debug log below shows only the
			// UUID.
			String central = (String) input.get(KeyParam.CENTRAL);
			
			// Obtém cliente HTTP.
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null) {
				// Descarte!
				return mapRetorno;
			}
			
			// Define parâmetros.
			List<NameValuePair> entity = new ArrayList<NameValuePair>(3);
			// O primeiro parâmetro identifica o modelo da requisição.
			entity.add(new BasicNameValuePair("model", "status"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			entity.add(new BasicNameValuePair("central", central));

			// Define objeto para requisição HTTP.
			httpPost = new HttpPost(base);
			// Define a entidade para envio.
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			// Executa requisição HTTP.
			httpResponse = httpClient.execute(httpPost);
			
			// Pega objeto entity do retorno HTTP.
			httpEntity = httpResponse.getEntity();
			
			// Código do status da operação: se retornar 200, deu tudo certo!
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug(new StringBuilder("Operação HTTP -> Alteração de Status do Exame(").append(uuid).append("). Retorno: ").append(statusCode).toString());
			// Only status 200 counts as accepted. Any other code, other 2xx codes included, gives
			// HABILITADO false.
			if (statusCode == 200) {
				// Deu sucesso, adiciona a informação no HashMap!
				mapRetorno.put(KeyResponse.HABILITADO, true);
			} else {
				// A alteração não foi aceita, adiciona a informação no HashMap!
				mapRetorno.put(KeyResponse.HABILITADO, false);
			}
		} catch (HttpHostConnectException e) {
			// Servidor inacessível... desativa SessionUtil!
			SessionUtil.setEnabledServer(false);
			// Only a refused connection clears the server flag, and the other catches just log.
			// These catches must stay above catch (Exception).
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (ClientProtocolException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (Exception e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} finally {
			// The response body is never read here, so releasing the entity and response is left
			// to destroy, which also runs after the early return.
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}
		return mapRetorno;
	}
}
