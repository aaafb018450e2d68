/*
 * Downloads an EHE file for an exam UUID and central from the server and reports progress to
 * observers while the body is copied into memory. doRequest posts the form through ThunderaClient.
 * On status 200 it hands the entity to processaDownload, which reads it in chunks and publishes a
 * percentage after each chunk when the length is known. Unlike the checklist download, the body is
 * stored as received, without unzipping. HttpUtils.destroy runs in the finally block.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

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
public class DownloadEHEHttpRequest extends Observable {

	@Autowired
	private ThunderaClient client;
	
	public enum KeyParam {URL, UUID, CENTRAL}
	public enum KeyResponse {HABILITADO, NOME, CONTEUDO}
	
	/**
	 * An empty map means no client was available or an exception escaped. HABILITADO is false on a
	 * non-200 status, and also when the body could not be read.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<KeyResponse, Object>();
		
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			String base = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/exame/download/ehe");
			String uuid = (String) map.get(KeyParam.UUID);
			String central = (String) map.get(KeyParam.CENTRAL);
			
			CloseableHttpClient httpClient = client.client();
			if (httpClient == null)
				return response;
			
			List<NameValuePair> entity = new ArrayList<NameValuePair>(2);
			entity.add(new BasicNameValuePair("model", "ehe"));
			entity.add(new BasicNameValuePair("uuid", uuid));
			entity.add(new BasicNameValuePair("central", central));
			
			httpPost = new HttpPost(base);
			httpPost.setEntity(new UrlEncodedFormEntity(entity, Consts.UTF_8));
			
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			
			ThunderaLog.debug("Operação HTTP -> Download EHE(" + uuid + "). Retorno: " + code);
			if (code == 200) {
				response.put(KeyResponse.HABILITADO, true);
				// An absent File-Name header throws here, before processaDownload runs, which
				// leaves only HABILITADO true in the map.
				response.put(KeyResponse.NOME, httpResponse.getFirstHeader("File-Name").getValue());
				
				// processaDownload returns null on any read failure, in which case HABILITADO
				// is set back to false.
				byte[] conteudo = processaDownload(httpEntity);
				response.put(KeyResponse.CONTEUDO, conteudo);
				response.put(KeyResponse.HABILITADO, conteudo != null);
			}
			
			else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.NOME, null);
				response.put(KeyResponse.CONTEUDO, null);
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
	
	/**
	 * Copies the entity body into a byte array in reads of up to 8192 bytes. Any failure returns
	 * null instead of throwing, and doRequest turns that into HABILITADO false.
	 */
	private byte[] processaDownload(HttpEntity httpEntity) {
		try {
			byte[] buffer = new byte[8192];
			long readSize = 0l;
			// HttpClient reports a negative length when the server sends none, and in that case no
			// progress is published.
			long totalSize = httpEntity.getContentLength();
			
			InputStream stream = httpEntity.getContent();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			int count;
			while ((count = stream.read(buffer)) > 0) {
				output.write(buffer, 0, count);
				readSize += (long) count;
				
				// observers receive the download progress in percent
				if (totalSize > 0) {
					// The multiplication is done in long before dividing, so large files do not
					// overflow an int. For example, 8192 of 20000 bytes gives 819200 / 20000 = 40.
					// Integer division truncates, so 100 appears only once every byte has arrived.
					int progress = (int) ((readSize * 100l) / totalSize);
					// Observable notifies only after setChanged and clears the flag on each
					// notify, so this call is needed before every notification.
					setChanged();
					notifyObservers(Integer.valueOf(progress));
				}
			}
			
			return output.toByteArray();
		}
		
		catch (Exception ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
			return null;
		}
	}
}
