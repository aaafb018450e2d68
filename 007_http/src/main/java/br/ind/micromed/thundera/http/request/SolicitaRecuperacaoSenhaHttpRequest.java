package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.dto.ThunderaWebResponse;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Realiza a solicitação de troca de senha do usuário do app.
 */
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class SolicitaRecuperacaoSenhaHttpRequest {

	/**
	 * Prototype scope gives every injection of this request its own instance, and Spring fills the
	 * client field on each one.
	 */
	@Autowired
	private ThunderaClient client;
	
	public static enum KeyParam { URL, PONTO, USUARIO_ID };
	
	public static enum KeyResponse { RESPONSE_OK, MSG_ERRO, MSG_SUCESSO };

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
	 * 			<td>{@link KeyParam#PONTO}</td><td align="center">REQ</td><td>String: ponto do usuário do app</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>{@link KeyParam#USUARIO_ID}</td><td align="center">REQ</td><td>String: usuário do app</td>
	 * 		</tr>
	 * 	</tbody>
	 * </table>
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> input) {
		// This map stays empty when the client is unavailable or an exception is caught, so
		// callers must treat missing keys as a failed request.
		Map<KeyResponse, Object> mapRetorno = new HashMap<>();
		
		// Declarações necessárias pelo HttpClient.
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		// Declarações para operações do contexto de execução.
		try {
			// PONTO is used only in the debug log below and is never sent to the server.
			String ponto = (String) input.get(KeyParam.PONTO);
			
			// Define URL base
			String endPoint = "/thundera/autenticacao/forgot-password-desktop";
			// The base comes from baseUrl, which may replace KeyParam.URL with a configured URL,
			// so KeyParam.URL is not used as given.
			String base = String.format("%s%s", baseUrl(input), endPoint);
			
			String usuarioId = (String) input.get(KeyParam.USUARIO_ID);
			
			// Obtém cliente HTTP.
			CloseableHttpClient httpClient = client.client();
			// Returning inside try still runs finally, so destroy is called with the post,
			// response and entity still null.
			if (httpClient == null) {
				// Descarte!
				return mapRetorno;
			}
			
			// Define parâmetros.
			List<NameValuePair> entity = new ArrayList<NameValuePair>(1);
			entity.add(new BasicNameValuePair("usuario_id", usuarioId));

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
			
			ThunderaLog.debug(new StringBuilder("Operação HTTP -> Solicitação de recuperação de Senha ").append(ponto).append(". Retorno: ").append(statusCode).toString());
			
			// Extrai o conteúdo do objeto entity e transforma em array de bytes.
			byte[] buffer = IOUtils.toByteArray(httpEntity.getContent());
			
			// Cria uma String com o conteúdo do objeto entity.
			String responseString = new String(buffer, "UTF-8");
			// Descarte! Não será mais utilizado.
			buffer = null;
			
			// Utilitário responsável pela leitura do JSON
			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
	        // Mapeia mensagens de retorno
			ThunderaWebResponse responseMessages = mapper.read(new TypeReference<ThunderaWebResponse>(){}, responseString);
	        
			// -------------------------------------------------
			// Adiciona dados no mapa de retorno com os dados utilizados na aplicação
	        // -------------------------------------------------
	        mapRetorno.put(KeyResponse.RESPONSE_OK, statusCode == 200);
	        // Messages are read from the JSON body whatever the status code, so MSG_ERRO can be
	        // filled even when RESPONSE_OK is false.
	        mapRetorno.put(KeyResponse.MSG_ERRO, responseMessages.getMsgErro());
	        mapRetorno.put(KeyResponse.MSG_SUCESSO, responseMessages.getMsgSucesso());
		} catch (HttpHostConnectException e) {
			// Servidor inacessível... desativa SessionUtil!
			SessionUtil.setEnabledServer(false);
			// Only a refused connection clears the server flag, and the other catches just log.
			// These specific catches must stay above catch (Exception), because Java rejects a
			// subclass caught after its superclass.
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (ClientProtocolException e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} catch (Exception e) {
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
		} finally {
			// This runs on every path, including the early return and any caught exception.
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}
		return mapRetorno;
	}
	
	
	/**
	 * Extrai URL base através do carregamento do arquivo de propriedade do projeto e compara com a URL passada por parâmetro.
	 * 
	 * O comparativo é necessário para setar o context path de acordo com o ambiente utilizado.
	 */
	private static String baseUrl(Map<KeyParam, Object> param) {

		// Obtém URL do servidor web através do parâmetro de entrada
		String webservice = (String) param.get(KeyParam.URL);

		// The path is relative, so it resolves against the process working directory, not the
		// classpath.
		try (InputStream is = new FileInputStream(new File("src/main/resources/project.properties"))) {
		
			Properties propriedades = new Properties();
			propriedades.load(is);
			
			String prodUrl = propriedades.getProperty("thundera.resetSenha.prodEnvironmentUrl");
			
			/* AMBIENTE DE DESENVOLVIMENTO -> diferente da produção*/
			final boolean ambienteDesenvolvimento = !webservice.contains(prodUrl);
			// This check runs first, so any URL that does not contain the production URL is
			// treated as development and never reaches the test-port check.
			if (ambienteDesenvolvimento) {
				return propriedades.getProperty("thundera.resetSenha.devEnvironmentUrl");
			}
			
			/* AMBIENTE DE TESTES -> porta de testes configurada*/
			String portaAmbienteTeste = propriedades.getProperty("thundera.resetSenha.testEnvironmentPort");
			// Only URLs that contain the production URL get here. One that also contains the test
			// port maps to the test URL, and one without it maps to production.
			final boolean ambienteTeste = webservice.contains(portaAmbienteTeste);
			if (ambienteTeste) {
				return propriedades.getProperty("thundera.resetSenha.testEnvironmentUrl");
			}
			
			/* AMBIENTE DE PRODUÇÃO */
			return prodUrl;

		} catch (IOException e) {
			// After an IOException the method returns an empty string, so the request URL becomes
			// the endpoint path alone.
			e.printStackTrace();
		}
		return "";
	}
}
