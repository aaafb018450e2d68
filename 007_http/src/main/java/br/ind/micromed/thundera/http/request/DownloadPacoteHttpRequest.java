/*
 * Posts five form fields (fixed model, UUID, remoto, pacote and central) to the server's package
 * download service and returns the unzipped body. It also returns the File-EHE header value when
 * the server sends one. Each map value is cast to String, so a caller must put strings for every
 * KeyParam it sets. doRequest follows the same flow as the other request classes: skip if no
 * client, post, branch on status 200, log exceptions, and release objects through
 * HttpUtils.destroy.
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
public class DownloadPacoteHttpRequest {

	@Autowired
	private ThunderaClient client;
	
	@Autowired
	private ThunderaZip zip;
	
	/**
	 * Every key is read and cast to String; a value of another type throws ClassCastException,
	 * which the generic catch turns into an empty map.
	 */
	public enum KeyParam {URL, UUID, PACOTE, REMOTO, CENTRAL}
	public enum KeyResponse {HABILITADO, CONTEUDO, ARQUIVO_EHE}
	
	/**
	 * An empty map means no client or an exception. A non-200 status yields HABILITADO false with
	 * CONTEUDO and ARQUIVO_EHE null.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/exame/download/pacote");
			String uuid = (String) map.get(KeyParam.UUID);
			String pacote = (String) map.get(KeyParam.PACOTE);
			String remoto = (String) map.get(KeyParam.REMOTO);
			String central = (String) map.get(KeyParam.CENTRAL);
			
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null)
				return response;
			
			List<NameValuePair> entity = new ArrayList<NameValuePair>(5);
			entity.add(new BasicNameValuePair("model", "download"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			entity.add(new BasicNameValuePair("remoto", remoto));
			entity.add(new BasicNameValuePair("pacote", pacote));
			entity.add(new BasicNameValuePair("central", central));
			
			httpPost = new HttpPost(base);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug("Operação HTTP -> Download Pacote(" + uuid + "). Retorno: " + code);
			if (code == 200) {
				// HABILITADO is stored before unzipping, so an unzip failure leaves HABILITADO
				// true with no CONTEUDO or ARQUIVO_EHE.
				response.put(KeyResponse.HABILITADO, true);
				
				byte[] conteudo = zip.unzip(httpEntity.getContent());
				response.put(KeyResponse.CONTEUDO, conteudo);
				
				// The key is set to null first so it is present on every successful response. It
				// holds the header value only when File-EHE was sent.
				response.put(KeyResponse.ARQUIVO_EHE, null);
				if (httpResponse.getFirstHeader("File-EHE") != null)
					response.put(KeyResponse.ARQUIVO_EHE, httpResponse.getFirstHeader("File-EHE").getValue());
			}
			
			else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.CONTEUDO, null);
				response.put(KeyResponse.ARQUIVO_EHE, null);
			}
		}
		
		catch (HttpHostConnectException ex) {
			// A refused connection disables the server in the session; every other failure is only
			// logged.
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
