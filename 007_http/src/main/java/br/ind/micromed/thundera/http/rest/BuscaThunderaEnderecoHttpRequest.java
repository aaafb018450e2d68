package br.ind.micromed.thundera.http.rest;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.IOException;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Classe que executa a requisição ao servidor <i>Thundera</i>
 * para efetuar a consulta de dados de endereço<br>.
 */
@Component
@Scope("prototype")
public class BuscaThunderaEnderecoHttpRequest
{
    @Autowired
    private ThunderaClient client;
    
    @Autowired
    private ThunderaZip zip;

	
	/**
	 * Chaves a serem utilizadas no HashMap de entrada.
	 */
	public static enum KeyParam
	{ 
		/**
		 * Url de conexão da API Restful de comunicação com o
		 * servidor autônomo <i>Thundera</i>.<br>
		 */
		URL,
		
		/**
		 * Uuid do dispositivo móvel.<br>
		 */
		UUID,
		
		/**
		 * Build da aplicação.<br>
		 */
		BUILD,
		
		/**
		 * Endereço MAC do dispositivo.<br>
		 */
		MAC,

        /**
         * Ponto.
         */
        PONTO,
	};


	/**
	 * Chaves utilizadas no HashMap de saída.
	 */
	public static enum KeyResponse
	{ 
		/**
		 * Thundera Habilitado.
		 */
		HABILITADO,
        
		/**
		 * Resposta.
		 */
		JSON
	};

	
	/**
	 * Consulta registros de endereço
	 * existentes no <i>Thundera</i>.
	 * 
	 * @param params
	 * - HashMap contendo os dados necessários para execução:<br>
	 * 		URL: {@code String} url de conexão da API RESTFul de comunicação com o servidor;<br>
	 * 		UUID: {@code String} uuid do dispositivo móvel;<br>
	 * 		BUILD: {@code String} identifica a versão da aplicação que está em execução;<br>
	 * 		MAC: {@code String} endereço MAC do dispositivo utilizado no bluetooth;<br>
	 * 		PONTO: {@code String} ponto consultado.
	 * 
	 * @return {@code HashMap<KeyResponse, Object>} - HashMap contendo os seguintes termos:<br>
	 * 		HABILITADO: {@code Boolean} true quando a consulta retornou sucesso;<br>
	 * 		JSON: {@code String} resposta em JSON da consulta.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params)
	{
		// These start as null so the finally block can release whatever exists. On the early
		// return, or a failure before execute, all three reach destroy as null.
		HttpPost request = null;
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		HttpEntity entity = null;
		CloseableHttpResponse httpResponse = null;

		try
		{
            final String ponto = (String) params.get(KeyParam.PONTO);
			final String url = (String) params.get(KeyParam.URL);
            // ponto goes into the path without encoding, and a missing value becomes "null".
            // Characters that are illegal in a URI make HttpPost throw IllegalArgumentException,
            // which none of the catches handle.
            final String urlServer = String.format("%s%s", url, "/thundera/service/" + ponto + "/endereco");

			final String uuid = (String) params.get(KeyParam.UUID);
			final String build = (String) params.get(KeyParam.BUILD);
			final String mac = (String) params.get(KeyParam.MAC);
			
			final CloseableHttpClient httpClient = this.client.client();
			if(httpClient == null)
			{
				// The finally block still runs. The map comes back empty, with neither HABILITADO
				// nor JSON.
				return response;
			}
			
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            // "model" carries the same ponto value used in the path.
            nameValuePairs.add(new BasicNameValuePair("model", ponto));
			nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
			nameValuePairs.add(new BasicNameValuePair("build", build));
			nameValuePairs.add(new BasicNameValuePair("mac", mac));
			
			request = new HttpPost(urlServer);
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));

			httpResponse = httpClient.execute(request);
			entity = httpResponse.getEntity();

			final int returnCode = httpResponse.getStatusLine().getStatusCode();
			ThunderaLog.debug("Operação HTTP -> Busca Endereço Thundera. Retorno: " + returnCode);

            if(returnCode == 200)
            {
                // Set before decompression, so a failure while reading or unzipping leaves
                // HABILITADO true with no JSON key.
                response.put(KeyResponse.HABILITADO, true);
                // The body is expected compressed; it goes through zip.unzip before UTF-8
                // decoding.
                final byte[] decompress = this.zip.unzip(entity.getContent());
                response.put(KeyResponse.JSON, new String(decompress, "UTF-8"));
            }
            else
            {
                response.put(KeyResponse.HABILITADO, false);
                // The key is present with null here, but absent after any caught exception.
                response.put(KeyResponse.JSON, null);
            }
		}
		catch(HttpHostConnectException ex)
		{
			// Only a failed connection to the host switches the server flag off. These subtype
			// catches must precede the IOException catch.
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
		catch(IOException ex)
		{
			ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
		}
		finally
		{
			// Runs on every exit path, including the early return.
			HttpUtils.destroy(this.client, httpResponse, request, entity);
		}

		return response;
	}
}
