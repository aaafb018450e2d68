package br.ind.micromed.thundera.http.rest;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Classe que consulta o <i>Thundera Remoto</i>
 * pelo serial do dispositivo<br>.
 */
@Component
@Scope("prototype")
public class BuscaThunderaOneHttpRequest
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
         * servidor autônomo <i>Thundera Remoto</i>.<br>
         */
        URL,
        
        /**
         * Serial do dispositivo que está solicitando o servidor de atendimento<br>
         */
        SERIAL,
    };


    /**
     * Chaves utilizadas no HashMap de saída.
     */
    public static enum KeyResponse
    { 
        /**
         * Resposta.
         */
        JSON
    };

    
    /**
     * Consulta o <i>Thundera Remoto</i> pelo serial do dispositivo.
     * 
     * @param params
     * - HashMap contendo os dados necessários para execução:<br>
     *      URL: {@link String} url de conexão da API RESTFul de comunicação com o servidor;<br>
     *      SERIAL: {@link String} serial do dispositivo que está solicitando o servidor de atendimento<br>
     * 
     * @return {@link Map} - Map contendo os seguintes termos:<br>
     *      JSON: {@link String} resposta em JSON da consulta.
     */
    public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params)
    {
        // These start as null so the finally block can release whatever exists; on the early
        // return all three reach destroy as null.
        HttpPost request = null;
        Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
        HttpEntity entity = null;
        CloseableHttpResponse httpResponse = null;

        try
        {
            final String serial = (String) params.get(KeyParam.SERIAL);
            
            final String url = (String) params.get(KeyParam.URL);
            final String urlServer = String.format("%s%s", url, "/thundera/service/remoto/one/" + serial);

            final CloseableHttpClient httpClient = this.client.client();
            if(httpClient == null)
            {
                // The finally block still runs; the map comes back without a JSON key.
                return response;
            }
            
            // The POST carries a zero-length body; everything the server needs is in the path.
            StringEntity json = new StringEntity("", Consts.UTF_8);
            request = new HttpPost(urlServer);
            request.setEntity(json);

            httpResponse = httpClient.execute(request);
            entity = httpResponse.getEntity();

            final int returnCode = httpResponse.getStatusLine().getStatusCode();

            ThunderaLog.debug("Operação HTTP -> Busca Thundera One. Retorno: " + returnCode);

            if(returnCode == 200) 
            {
				// On 200 the body is unzipped and then decoded as UTF-8. If either step throws,
				// JSON stays absent.
				byte[] decompress = this.zip.unzip(entity.getContent());
				response.put(KeyResponse.JSON, new String(decompress, "UTF-8"));
            }
            else
            {
                // A non-200 reply leaves JSON present but null, while exceptions leave it absent,
                // so callers must check for both.
                response.put(KeyResponse.JSON, null);
            }
        }
        catch(HttpHostConnectException ex)
        {
            // Only a failed connection to the host switches the server flag off. This subtype
            // catch must stay ahead of the IOException catch.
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
            // Runtime exceptions, such as IllegalArgumentException from an illegal character in
            // serial, are not caught and reach the caller.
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
