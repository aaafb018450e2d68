/*
 * Fetches the checklist file for a central device from the server. doRequest posts model checklist
 * and the device uuid to a fixed path under the base URL. On status 200 it takes the file name
 * from the File-Name header and unzips the body into a byte array. The HABILITADO, NOME and
 * CONTEUDO keys are all set on a completed 200 or on any other status, while a missing client or
 * an exception leaves the map empty or partly filled.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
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

@Component
public class DownloadChecklistCentralHttpRequest {

    @Autowired
    private ThunderaClient client;

    @Autowired
    private ThunderaZip zip;

    /**
     * URL is the server base and UUID identifies the device. Both are cast to String.
     */
    public enum KeyParam {
        URL,
        UUID,
    }
    
    public enum KeyResponse{
        HABILITADO,
        NOME,
        CONTEUDO
    }
    
    public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params) {
        Map<KeyResponse, Object> response = new HashMap<>();

        HttpPost httpPost = null;
        HttpEntity httpEntity = null;
        CloseableHttpResponse httpResponse = null;
        try {
            // The path is appended directly to the base and has no v2 segment.
            String url = String.format("%s%s", (String)params.get(KeyParam.URL), "/thundera/service/exame/download/checklist/central");
            String uuidDispositivo = (String)params.get(KeyParam.UUID);

            CloseableHttpClient httpClient = client.client();
            if (httpClient == null) {
                // Returning an empty map here still runs the finally block, which gets null for
                // all three resources.
                return response;
            }

            List<NameValuePair> parameterList = new ArrayList<>(2);
            parameterList.add(new BasicNameValuePair("model", "checklist"));
            parameterList.add(new BasicNameValuePair("uuid", uuidDispositivo));

            httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(parameterList, Consts.UTF_8));

            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();            
            int statusHTTP = httpResponse.getStatusLine().getStatusCode();
            
            // The device uuid goes into the debug log, so each call is traceable per device.
            ThunderaLog.debug("Operação HTTP -> Download Checklist(" + uuidDispositivo + ") Central. Retorno: " + statusHTTP);
            if (statusHTTP == 200) {

                // Set to false first so that a failure further on, such as a missing File-Name
                // header or an unzip error, leaves HABILITADO false rather than absent.
                response.put(KeyResponse.HABILITADO, false);
                
                // getFirstHeader returns null when the header is absent, so this line then throws
                // and the generic catch keeps HABILITADO false with no NOME.
                response.put(KeyResponse.NOME, httpResponse.getFirstHeader("File-Name").getValue());
                
                // Only after the unzip succeeds are CONTEUDO and true stored, so true always comes
                // with content.
                byte[] conteudo = zip.unzip(httpEntity.getContent());                
                response.put(KeyResponse.CONTEUDO, conteudo);
                response.put(KeyResponse.HABILITADO, true);
                
            }else{
                // Explicit nulls keep all three keys present on a non-200 reply, unlike the
                // exception paths.
                response.put(KeyResponse.HABILITADO, false);
                response.put(KeyResponse.NOME, null);
                response.put(KeyResponse.CONTEUDO, null);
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
            HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
        }
        return response;
    }
}
