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

/**
 * Responsável por consultar, passando o mac address, se a central está ou não autorizada a realizar a transmissão.
 */
@Component
public class StatusCentralHttpRequest {

	@Autowired
	private ThunderaClient client;
	
	/**
	 * Chaves de entrada
	 */
	public static enum KeyParam { URL, UUID, BUILD, MAC, MENSAGEM };
	
	/**
	 * Chaves de saída
	 */
	public static enum KeyResponse { HABILITADO, MENSAGEM };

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
	 * 			<td>{@link KeyParam#UUID}</td><td align="center">REQ</td><td>String: ID gerado pelo centro de transmissão</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#BUILD}</td><td align="center">REQ</td><td>String: versão de build</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#MAC}</td><td align="center">REQ</td><td>String: MAC Address</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#MENSAGEM}</td><td align="center">REQ</td><td>String: mensagem enviada no cabeçalho da requisição</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyResponse#HABILITADO}</td><td align="center">RESP</td><td>Boolean: true = Autorizado; false = Não Autorizado</td>
	 * 		</tr>
	 *		<tr>
	 * 			<td>{@link KeyResponse#MENSAGEM}</td><td align="center">RESP</td><td>String: mensagem de retorno do servidor</td>
	 * 		</tr>
	 * 	</tbody>
	 * </table>
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> input) {
		// This map stays empty when the client is unavailable or an exception is caught, so
		// callers must treat missing keys as a failed request.
		Map<KeyResponse, Object> mapRetorno = new HashMap<KeyResponse, Object>();
		
		// Declarações necessárias pelo HttpClient.
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			// Define URL base
			String endPoint = "/thundera/service/central/autorizacao/status";
			String base = String.format("%s%s", (String) input.get(KeyParam.URL), endPoint);
			
			String uuid = (String) input.get(KeyParam.UUID);
			String build = (String) input.get(KeyParam.BUILD);
			String mac = (String) input.get(KeyParam.MAC);
			// MENSAGEM is sent as a request header named mensagem, not as a form field.
			String mensagem = (String) input.get(KeyParam.MENSAGEM);
			
			// Obtém cliente HTTP.
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null) {
				// Descarte!
				return mapRetorno;
			}
			
			// Define parâmetros.
			List<NameValuePair> entity = new ArrayList<NameValuePair>(4);
			// O primeiro parâmetro permite saber qual modelo busca autorização.
			entity.add(new BasicNameValuePair("model", "central"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			entity.add(new BasicNameValuePair("build", build));
			entity.add(new BasicNameValuePair("mac", mac));
			
			// Define objeto para requisição HTTP.
			httpPost = new HttpPost(base);
			// Adiciona informação na header.
			httpPost.addHeader("mensagem", mensagem);
			// Define a entidade para envio.
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			// Executa requisição HTTP.
			httpResponse = httpClient.execute(httpPost);
			
			// Pega objeto entity do retorno HTTP.
			httpEntity = httpResponse.getEntity();
			
			// Código do status da operação: se retornar 200, deu tudo certo!
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug(new StringBuilder("Operação HTTP -> Status Central. Retorno: ").append(statusCode).toString());
			// Only status 200 authorizes the central. Any other code, other 2xx codes included,
			// gives HABILITADO false.
			if (statusCode == 200) {
				mapRetorno.put(KeyResponse.HABILITADO, true);
				// MENSAGEM starts as an empty string, so a 200 response with a short or empty body
				// still returns a non-null message.
				mapRetorno.put(KeyResponse.MENSAGEM, "");
				// Há mensagem de retorno no corpo do HTTP RESPONSE?
				// Extrai o conteúdo do objeto entity e transforma em array de bytes.
				byte[] buffer = IOUtils.toByteArray(httpEntity.getContent());
				
				// The length is counted in bytes. A body of two bytes or fewer, such as {} or "",
				// is ignored and MENSAGEM stays empty, while three bytes or more are decoded as
				// UTF-8 text.
				if (buffer.length > 2) {
					mapRetorno.put(KeyResponse.MENSAGEM, new String(buffer, "UTF-8"));
				}
			} else {
				mapRetorno.put(KeyResponse.HABILITADO, false);
				
				// On a non-200 response the body is never read, so any server message is dropped.
				mapRetorno.put(KeyResponse.MENSAGEM, "");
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
			// This runs on every path, including the early return, so some of these arguments may
			// still be null.
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}
		return mapRetorno;
	}
}
