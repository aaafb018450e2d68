package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsável por informar que em breve será realizado o envio de um arquivo.
 */
@Component
public class SolicitaTransmissaoHttpRequest {

	/**
	 * Default singleton scope means one instance, with its client and zip, serves every caller.
	 */
	@Autowired
	private ThunderaClient client;
	
	@Autowired
	private ThunderaZip zip;
	
	/**
	 * Chaves de entrada
	 */
	public static enum KeyParam { URL, UUID, ARQUIVO, CONTEUDO, OPERADOR };
	
	/**
	 * Chaves de saída
	 */
	public static enum KeyResponse { HABILITADO, UUID };
	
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
	 * 			<td>{@link KeyParam#ARQUIVO}</td><td align="center">REQ</td><td>String: nome do arquivo a ser transmitido</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#CONTEUDO}</td><td align="center">REQ</td><td>byte[]: conteúdo do arquivo</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#OPERADOR}</td><td align="center">REQ</td><td>String: operador que solicitou a transmissão</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyResponse#HABILITADO}</td><td align="center">RESP</td><td>Boolean: true = Autorizado; false = Não Autorizado</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyResponse#UUID}</td><td align="center">RESP</td><td>String: UUID do exame retornado pelo servidor</td>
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
		
		// Declarações para operações do contexto de execução.
		byte[] conteudo = null;
		// This local shadows the zip field, which is why the compressor is reached through
		// this.zip.
		byte[] zip = null;
		
		try {
			// Define URL base
			String endPoint = "/thundera/service/exame/transmissao/solicitacao";
			// String.format writes a missing URL as the text null in front of the endpoint path.
			String base = String.format("%s%s", (String) input.get(KeyParam.URL), endPoint);
			
			String uuid = (String) input.get(KeyParam.UUID);
			String arquivo = (String) input.get(KeyParam.ARQUIVO);
			String operador = (String) input.get(KeyParam.OPERADOR);
			
			// Obtém conteúdo como array de bytes.
			conteudo = (byte[]) input.get(KeyParam.CONTEUDO);
			// Compacta o conteúdo em .zip
			zip = this.zip.zip(conteudo);
			
			// Obtém cliente HTTP.
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null) {
				// Descarte!
				return mapRetorno;
			}
			
			// The file name is URL-encoded as UTF-8 before it goes into the part header, so "exame
			// 1.xml" becomes "exame+1.xml". This call is the source of
			// UnsupportedEncodingException.
			ContentBody conteudoBody = new ByteArrayBody(zip, URLEncoder.encode(arquivo, "UTF-8"));
			
			// The compressed bytes are sent, not the raw content, and the model text body marks
			// the request as an envelope.
			HttpEntity entity = MultipartEntityBuilder.create()
					.addTextBody("model", "envelope")
					.addTextBody("uuid", uuid)
					.addTextBody("operador", operador)
					.addPart("multipart", conteudoBody)
					.build();

			// Define objeto para requisição HTTP.
			httpPost = new HttpPost(base);
			// Define a entidade para envio.
			httpPost.setEntity(entity);
			
			// Executa requisição HTTP.
			httpResponse = httpClient.execute(httpPost);
			
			// Pega objeto entity do retorno HTTP.
			httpEntity = httpResponse.getEntity();
			
			// Código do status da operação: se retornar 200, deu tudo certo!
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug(new StringBuilder("Operação HTTP -> Pedido de solicitação de envio de Exame. Retorno: ").append(statusCode).toString());
			// Only status 200 authorizes the send. Any other code, other 2xx codes included, gives
			// HABILITADO false.
			if (statusCode == 200) {
				// Deu sucesso, adiciona a informação no HashMap!
				mapRetorno.put(KeyResponse.HABILITADO, true);
				
				// Adiciona o UUID no Map
				Header headerUUID = httpResponse.getFirstHeader("UUID_EXAME");
				// The exam UUID comes from the UUID_EXAME response header, and the response body
				// is never read.
				mapRetorno.put(KeyResponse.UUID, headerUUID.getValue());
			} else {
				// Não foi possível autorizar o envio, adiciona a informação no HashMap!
				mapRetorno.put(KeyResponse.HABILITADO, false);
				// UUID is stored with a null value, so containsKey returns true but get returns
				// null.
				mapRetorno.put(KeyResponse.UUID, null);
			}
		} catch (HttpHostConnectException e) {
			// Servidor inacessível... desativa SessionUtil!
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (ClientProtocolException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (Exception e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} finally {
			
			// Destroi as referências dos conteúdos.
			conteudo = null;
			// Only these local references are cleared, and the input map still holds the original
			// content.
			zip = null;
			
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}
		return mapRetorno;
	}
}
