package br.ind.micromed.thundera.http.rest;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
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
 * Classe que realiza a gravação / alteração de dados
 * do contato no <i>Thundera</i><br>.
 */
@Component
@Scope("prototype")
public class SalvaThunderaContatoHttpRequest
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
         * servidor autônomo <i>Thundera</i>.<br>
         */
        URL,
        
        /**
         * Id contato.<br>
         */
        ID,
        
        /**
         * Ponto.<br>
         */
        PONTO,
        
        /**
         * Json do contato.<br>
         */
        JSON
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
    };

    
    /**
     * Salva / Atualiza registros de contato no <i>Thundera</i>.
     * 
     * @param params
     * - Map contendo os dados necessários para execução:<br>
     *      URL: {@code String} url de conexão da API RESTFul de comunicação com o servidor;<br>
     *      ID: {@code String} identificador do contato;<br>
     *      PONTO: {@code String} ponto em que o contato é salvo;<br>
     *      JSON: {@code String} json que contém os dados de contato a serem salvos.
     * 
     * @return {@code Map<KeyResponse, Object>} - Map contendo os seguintes termos:<br>
     *      HABILITADO: {@code Boolean} true quando a requisição retornou sucesso.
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
            final String id = (String) params.get(KeyParam.ID);
            final String url = (String) params.get(KeyParam.URL);
            final String urlServer = String.format("%s%s", url, "/thundera/service/" + ponto + "/contato/" + id);

            final String json = (String) params.get(KeyParam.JSON);

            final CloseableHttpClient httpClient = this.client.client();
            if(httpClient == null)
            {
                // The finally block still runs; the map comes back without HABILITADO, which
                // callers must read as failure.
                return response;
            }

            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // id is sent twice: in the path and as a form field.
            nameValuePairs.add(new BasicNameValuePair("id", id));
            // The UTF-8 form entity percent-encodes the JSON text, so the server must decode the
            // form field before parsing it.
            nameValuePairs.add(new BasicNameValuePair("contato", json));
            
            request = new HttpPost(urlServer);
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));

            httpResponse = httpClient.execute(request);
            entity = httpResponse.getEntity();

            final int returnCode = httpResponse.getStatusLine().getStatusCode();
            ThunderaLog.debug("Operação HTTP -> Salva Contato Thundera. Retorno: " + returnCode);
            
            // Only 200 counts as success; any other code, including other 2xx codes, gives false.
            if(returnCode == 200) 
            {
                response.put(KeyResponse.HABILITADO, true);
            }
            else
            {
                response.put(KeyResponse.HABILITADO, false);
            }
        }
        catch(HttpHostConnectException ex)
        {
            // Only a failed connection to the host switches the server flag off. Subtype catches
            // must stay ahead of the IOException catch.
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
            // Other I/O errors leave HABILITADO absent. Runtime exceptions are not caught and
            // reach the caller.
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
