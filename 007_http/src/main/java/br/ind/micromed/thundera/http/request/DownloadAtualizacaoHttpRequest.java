/*
 * Downloads an update file from the server into a local File given by the caller. doRequest posts
 * build and arquivo to the full URL in params, streams the body to disk on status 200, and counts
 * the download as valid only when the file length equals the declared content length. The result
 * is a single HABILITADO flag, or an empty map when the client is missing or an exception occurs.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
 * There is no prototype scope, so Spring's default singleton is shared by every caller, and only
 * doRequest's locals separate concurrent calls.
 */
@Component
public class DownloadAtualizacaoHttpRequest {

    @Autowired
    private ThunderaClient client;

    /**
     * URL is the complete endpoint, used without any appended path. FILE must be a File and the
     * rest Strings, or the cast throws into the generic catch.
     */
    public enum KeyParam {
        URL,
        BUILD,
        ARQUIVO,
        FILE
    }
    
    public enum KeyResponse {
        HABILITADO
    }

    public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params){
        Map<KeyResponse, Object> response = new HashMap<>();

        HttpPost httpPost = null;
        HttpEntity httpEntity = null;
        CloseableHttpResponse httpResponse = null;
        try {
            String build = (String)params.get(KeyParam.BUILD);
            String arquivo = (String)params.get(KeyParam.ARQUIVO);
            String url =(String)params.get(KeyParam.URL);
            File download = (File)params.get(KeyParam.FILE);
                        
            CloseableHttpClient httpClient = client.client();
            if (httpClient == null) {
                return response;
            }

            List<NameValuePair> parameterList = new ArrayList<>(2);
            parameterList.add(new BasicNameValuePair("build",build));
            parameterList.add(new BasicNameValuePair("arquivo",arquivo));

            // The URL is used verbatim, so the caller must supply the full download address.
            httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(parameterList,Consts.UTF_8));

            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            int statusHTTP = httpResponse.getStatusLine().getStatusCode();
            
            ThunderaLog.debug("Operação HTTP -> Download Atualizacao. Retorno: " + statusHTTP);
            if(statusHTTP == 200){
                
                // Try-with-resources closes the stream before the length check, so every copied
                // byte is on disk when download.length() is read. An existing file is overwritten.
                try (OutputStream output = new FileOutputStream(download)) {
                    IOUtils.copyLarge(httpEntity.getContent(),output);
                }
                // o download só é válido se o arquivo tiver o tamanho informado pelo servidor
                if(download.length() == httpEntity.getContentLength()){
                    // getContentLength returns -1 when the server sends no length, and a file
                    // length is never negative, so such a download is always false. The file stays
                    // on disk even on a mismatch.
                    response.put(KeyResponse.HABILITADO, true);
                }else{
                    response.put(KeyResponse.HABILITADO, false);
                }                
            }else{
                // A status other than 200 leaves the target file untouched, because no stream is
                // opened for it.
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
            // Runs after the copy or the error, with the resources created so far.
            HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
        }
        return response;
    }
}
