package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe que envia logotipo para o ponto remoto
 * <i>Thundera Remoto</i>.<br/>
 */
@Component
public class UploadLogotipoRemotoHttpRequest
{
	@Autowired
	private ThunderaClient client;


	/**
	 * Chaves a serem utilizadas no HashMap de entrada.
	 */
	public static enum KeyParam
	{ 
		/**
		 * Url de conexão da API Restful de comunicação com o
		 * servidor autônomo <i>Thundera Remoto</i>.<br/>
		 */
		URL,
		
		/**
		 * Uuid do dispositivo móvel<br/>
		 */
		UUID,
		
		/**
		 * MAC do bluetooth do dispositivo<br/>
		 */
		MAC,
		
		/**
		 * Arquivos de imagem a serem armazenados para identificação no
		 * servidor autônomo <i>Thundera Remoto</i>.<br/>
		 */
		ARQUIVOS
	};


	/**
	 * Chaves utilizadas no HashMap de saída.
	 */
	public static enum KeyResponse
	{ 
		/**
		 * Identifica a situação da requisição.
		 */
		STATUS
	};

	
	/**
	 * Envia os arquivos de logotipo ao <i>Thundera Remoto</i>.<br/>
	 * 
	 * @param params
	 * - HashMap contendo os dados necessários para execução:<br/>
	 * 		URL: {@link String} url de conexão da API RESTFul de comunicação com o servidor;<br/>
	 * 		UUID: {@link String} uuid do dispositivo móvel;<br/>
	 * 		MAC: {@link String} endereço MAC do bluetooth;<br/>
	 * 		ARQUIVOS: {@link File}[] lista de arquivos a serem enviados.
	 * 
	 * @return {@link Map} - HashMap contendo os seguintes termos:<br/>
	 * 		STATUS: true / false<br/>
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params)
	{
		// These start as null so the finally block can release whatever was created. After the
		// early return, or a failure before execute, all three are still null when passed to
		// destroy.
		HttpPost request = null;
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		HttpEntity entity = null;
		CloseableHttpResponse httpResponse = null;

		try
		{
			final String url = (String) params.get(KeyParam.URL);
            // String.format prints a missing URL as "null" instead of failing here. The suffix is
            // appended as is, so a URL ending in "/" produces "//thundera".
            final String urlServer = String.format("%s%s", url, "/thundera/service/remoto/upload/logotipo");

			final String uuid = (String) params.get(KeyParam.UUID);
			final String mac = (String) params.get(KeyParam.MAC);
			final File[] arquivos = (File[]) params.get(KeyParam.ARQUIVOS);

			final CloseableHttpClient httpClient = this.client.client();
			if(httpClient == null)
			{
				// The finally block still runs on this return. The map comes back without STATUS,
				// as after any caught exception, so callers must treat a missing STATUS as
				// failure.
				return response;
			}
			
			final MultipartEntityBuilder builder =
					MultipartEntityBuilder.create()
						.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
						.addTextBody("model", "upload")
						.addTextBody("uuid", uuid)
						.addTextBody("mac", mac);
			
			// With no files, or with every file filtered out, the request is still sent with only
			// the text fields. A null element makes arquivo.exists() throw, and the generic catch
			// handles it.
			if(arquivos != null)
			{
				// somente arquivos existentes e não vazios são enviados
				for(File arquivo : arquivos)
				{
					if(arquivo.exists() && arquivo.length() > 0)
					{
						// Every file uses the same part name, so the server receives them as
						// repeated values of "arquivos".
						builder.addPart("arquivos", new FileBody(arquivo));
					}
				}
			}
			
			request = new HttpPost(urlServer);
			request.setEntity(builder.build());
			
			httpResponse = httpClient.execute(request);
			entity = httpResponse.getEntity();

			final int returnCode = httpResponse.getStatusLine().getStatusCode();
			ThunderaLog.debug("Operação HTTP -> Upload logotipo Ponto Remoto. Retorno: " + returnCode);			
			
			// Only 200 counts as success; any other code, including other 2xx codes, gives STATUS
			// false.
			if(returnCode == 200)
			{
				response.put(KeyResponse.STATUS, true);
			}
			else
			{
				response.put(KeyResponse.STATUS, false);
			}
		}
		catch(HttpHostConnectException ex)
		{
			// Only a failed connection to the host switches the server flag off; other failures
			// are just logged. This exception is an IOException subtype, so its catch must stay
			// ahead of broader ones.
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
		}
		catch(UnsupportedEncodingException ex)
		{
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
		}
		catch(ClientProtocolException ex)
		{
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
		}
		catch(Exception ex)
		{
			// Runtime exceptions from the try block, such as IllegalArgumentException from
			// HttpPost on a malformed URL, end here and are not passed on; STATUS stays absent.
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
		}
		finally
		{
			// Runs on every exit path, including the early return when no client is available.
			HttpUtils.destroy(this.client, httpResponse, request, entity);
		}

		return response;
	}
}
