/*
 * Posts a UUID to the server's laudo download service. On status 200 it unzips the body and
 * returns it with the File-Name header and, when present, the X-Laudo header under JSON. The
 * request objects are released through HttpUtils.destroy in the finally block.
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
public class DownloadLaudoHttpRequest {

	@Autowired
	private ThunderaClient client;
	
	@Autowired
	private ThunderaZip zip;
	
	public enum KeyParam {URL, UUID}
	public enum KeyResponse {HABILITADO, NOME, CONTEUDO, JSON}
	
	/**
	 * An empty map means no client or an exception. A non-200 status gives HABILITADO false with
	 * the other three keys null. On success, JSON is present only if the server sent X-Laudo, so
	 * callers must not expect that key.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/exame/download/laudo");
			String uuid = (String) map.get(KeyParam.UUID);
			
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null)
				return response;
			
			List<NameValuePair> entity = new ArrayList<NameValuePair>(2);
			entity.add(new BasicNameValuePair("model", "laudo"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			
			httpPost = new HttpPost(base);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug("Operação HTTP -> Download Laudo(" + uuid + "). Retorno: " + code);
			if (code == 200) {
				// A missing File-Name header makes getFirstHeader return null, and the generic
				// catch then leaves the map empty.
				String nome = httpResponse.getFirstHeader("File-Name").getValue();
				
				// The name and body are both obtained before anything is stored, so a failure in
				// either leaves the map empty rather than half-filled.
				byte[] conteudo = zip.unzip(httpEntity.getContent());
				response.put(KeyResponse.HABILITADO, true);
				response.put(KeyResponse.NOME, nome);
				response.put(KeyResponse.CONTEUDO, conteudo);
				
				// Each getFirstHeader call returns the first header of that name, so the check and
				// the read see the same value.
				if (httpResponse.getFirstHeader("X-Laudo") != null)
					response.put(KeyResponse.JSON, httpResponse.getFirstHeader("X-Laudo").getValue());
			}
			
			else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.NOME, null);
				response.put(KeyResponse.CONTEUDO, null);
				response.put(KeyResponse.JSON, null);
			}
		}
		
		catch (HttpHostConnectException ex) {
			// A refused connection disables the server in the session; the remaining failures are
			// only logged.
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		}
		
		catch (UnsupportedEncodingException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		}
		
		catch (ClientProtocolException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		}
		
		catch (Exception ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		}
		
		finally {
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);			
		}
		
		return response;
	}
}
