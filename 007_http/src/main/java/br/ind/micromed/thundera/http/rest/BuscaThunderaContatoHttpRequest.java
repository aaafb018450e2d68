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
 * Classe que realiza a consulta de contato
 * do <i>Thundera</i><br>.
 */
@Component
@Scope("prototype")
public class BuscaThunderaContatoHttpRequest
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
     * Consulta registros de contato
     * existentes no <i>Thundera</i>.
     * 
     * @param params
     * - HashMap contendo os dados necessários para execução:<br>
     *      URL: {@code String} url de conexão da API RESTFul de comunicação com o servidor;<br>
     *      UUID: {@code String} uuid do dispositivo móvel;<br>
     *      BUILD: {@code String} identifica a versão da aplicação que está em execução;<br>
     *      MAC: {@code String} endereço MAC do dispositivo utilizado no bluetooth;<br>
     *      PONTO: {@code String} ponto consultado.
     * 
     * @return {@code HashMap<KeyResponse, Object>} - Map contendo os seguintes termos:<br>
     *      HABILITADO: {@code Boolean} true quando a consulta retornou sucesso;<br>
     *      JSON: {@code String} resposta em JSON da consulta.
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
            final String urlServer = String.format("%s%s", url, "/thundera/service/" + ponto + "/contato");

            final String uuid = (String) params.get(KeyParam.UUID);
            final String build = (String) params.get(KeyParam.BUILD);
            final String mac = (String) params.get(KeyParam.MAC);

            final CloseableHttpClient httpClient = this.client.client();
            if(httpClient == null)
            {
                // The finally block still runs on this return. The map comes back with neither
                // HABILITADO nor JSON.
                return response;
            }

            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            // "model" repeats the same ponto value that is used in the path.
            nameValuePairs.add(new BasicNameValuePair("model", ponto));
            nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
            nameValuePairs.add(new BasicNameValuePair("build", build));
            nameValuePairs.add(new BasicNameValuePair("mac", mac));
            
            request = new HttpPost(urlServer);
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));

            httpResponse = httpClient.execute(request);
            entity = httpResponse.getEntity();

            final int returnCode = httpResponse.getStatusLine().getStatusCode();
            ThunderaLog.debug("Operação HTTP -> Busca Contato Thundera. Retorno: " + returnCode);

            if(returnCode == 200) 
            {
                // HABILITADO is set before decompression. If reading or unzipping the body throws,
                // the map holds HABILITADO true and no JSON key.
                response.put(KeyResponse.HABILITADO, true);
                // The body is expected compressed: it goes through zip.unzip before being decoded
                // as UTF-8.
                final byte[] decompress = this.zip.unzip(entity.getContent());
                // Passing the charset by name throws the checked UnsupportedEncodingException
                // handled below.
                response.put(KeyResponse.JSON, new String(decompress, "UTF-8"));
            }
            else
            {
                response.put(KeyResponse.HABILITADO, false);
                // On a non-200 reply JSON is present but null; after an exception the key is
                // absent.
                response.put(KeyResponse.JSON, null);
            }
        }
        catch(HttpHostConnectException ex)
        {
            // Only a failed connection to the host switches the server flag off. This catch and
            // the next two are IOException subtypes, so they must stay ahead of the IOException
            // catch.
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
            // Runtime exceptions are not caught here and reach the caller after the finally block.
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
