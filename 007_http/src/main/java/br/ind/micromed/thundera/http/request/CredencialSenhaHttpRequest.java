/*
 * Sends a credential and password update for a device to the server and reports whether it was
 * accepted. The PONTO parameter picks both the URL segment and the model form field. Only status
 * 200 counts as success, and a missing client or an exception returns an empty map instead of
 * false.
 */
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class CredencialSenhaHttpRequest {

    /**
     * Every value is cast to String. PONTO names the model, and URL is the base that the path is
     * appended to.
     */
    public enum KeyParam{
        URL,
        UUID,
        MAC,
        PONTO,
        CREDENCIAL,
        SENHA
    }
    
    public enum KeyResponse{
        HABILITADO
    }
    
    @Autowired
    private ThunderaClient client;

    public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params){
        Map<KeyResponse, Object> response = new HashMap<>();

        HttpPost httpPost = null;
        HttpEntity httpEntity = null;
        CloseableHttpResponse httpResponse = null;
        try {
            String model = (String)params.get(KeyParam.PONTO);
            // E.g. PONTO remoto gives base + /thundera/service/remoto/autorizacao/atualiza-senha,
            // a path without the v2 segment. A null PONTO is formatted into the path as the text
            // null.
            String url = String.format("%s%s", (String)params.get(KeyParam.URL), "/thundera/service/" + model + "/autorizacao/atualiza-senha");
            String uuidDispositivo = (String)params.get(KeyParam.UUID);
            String mac = (String)params.get(KeyParam.MAC);
            String credencial = (String)params.get(KeyParam.CREDENCIAL);
            String senha = (String)params.get(KeyParam.SENHA);
            
            CloseableHttpClient httpClient = client.client();
            // The empty map returned here carries no HABILITADO key, so callers must tell an
            // absent key from false.
            if (httpClient == null) {
                return response;
            }

            // The capacity of 5 matches the five fields that are added. The password travels in
            // the form body, and UrlEncodedFormEntity encodes it as UTF-8.
            List<NameValuePair> parameterList = new ArrayList<>(5);
            parameterList.add(new BasicNameValuePair("model", model));
            parameterList.add(new BasicNameValuePair("uuid", uuidDispositivo));
            parameterList.add(new BasicNameValuePair("mac", mac));
            parameterList.add(new BasicNameValuePair("credencial", credencial));
            parameterList.add(new BasicNameValuePair("senha", senha));

            httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(parameterList, Consts.UTF_8));

            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            int statusHTTP = httpResponse.getStatusLine().getStatusCode();

            ThunderaLog.debug("Operação HTTP -> Atualização de Senha Remoto. Retorno: " + statusHTTP);
            //código 200 para senha atualizada.
            if (statusHTTP == 200) {
                // Any status other than 200, including other 2xx codes, is stored as false.
                response.put(KeyResponse.HABILITADO, true);
            }else{
                response.put(KeyResponse.HABILITADO, false);
            }
        } catch (HttpHostConnectException e) {
            SessionUtil.setEnabledServer(false);
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
        } catch (UnsupportedEncodingException ex) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
        } catch (ClientProtocolException ex) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
        } catch (Exception ioe) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ioe.getMessage()));
        } finally {
            // Also reached from the early return, with all three resources still null.
            HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
        }
        return response;
    }
}
