/*
 * Posts a form holding a fixed model value and an exam UUID to the server's remote checklist
 * download service, and returns whether the download succeeded, the file name from a response
 * header and the unzipped body. The caller passes the base URL and UUID in a KeyParam map.
 * doRequest builds the path, sends the request through the injected ThunderaClient and decodes the
 * reply. The finally block hands the request, response and entity to HttpUtils.destroy whether the
 * call succeeds, fails or returns early.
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DownloadChecklistRemotoHttpRequest {

	@Autowired
	private ThunderaClient client;
	
	@Autowired
	private ThunderaZip zip;
	
	public enum KeyParam {URL, UUID}
	public enum KeyResponse {HABILITADO, NOME, CONTEUDO}
	
	/**
	 * An empty map means either no HTTP client was available or an exception escaped the request.
	 * A non-200 status yields HABILITADO false with NOME and CONTEUDO null, so callers can tell a
	 * refusal from no answer.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			// The service path is appended directly to the base, so a base that ends in a slash
			// produces a doubled slash.
			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/exame/download/checklist/remoto");
			String uuid = (String) map.get(KeyParam.UUID);
			
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null)
				return response;
			
			List<NameValuePair> entity = new ArrayList<NameValuePair>(2);
			entity.add(new BasicNameValuePair("model", "checklist"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			
			httpPost = new HttpPost(base);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug("Operação HTTP -> Download Checklist(" + uuid + ") Remoto. Retorno: " + code);
			if (code == 200) {
				// HABILITADO is stored before the header and body are read, so an absent File-Name
				// header or a failed unzip leaves HABILITADO true with no NOME or CONTEUDO.
				response.put(KeyResponse.HABILITADO, true);
				response.put(KeyResponse.NOME, httpResponse.getFirstHeader("File-Name").getValue());
				
				byte[] conteudo = zip.unzip(httpEntity.getContent());
				response.put(KeyResponse.CONTEUDO, conteudo);
			}
			
			else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.NOME, null);
				response.put(KeyResponse.CONTEUDO, null);
			}
		}
		
		catch (HttpHostConnectException ex) {
			// A refused connection marks the server as disabled in the session; the other failures
			// are only logged.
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
