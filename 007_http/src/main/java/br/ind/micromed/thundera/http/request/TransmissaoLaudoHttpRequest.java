/*
 * Uploads a report. doRequest compresses CONTEUDO with ThunderaZip and posts a multipart body to
 * the URL plus a fixed report path. Text parts carry model "laudo", the exam UUID, central,
 * laudador and checksum, and the zipped bytes go in a part named multipart whose filename is the
 * URL-encoded ARQUIVO. Status 200 sets HABILITADO true and any other status sets it false.
 * Exceptions are logged rather than thrown, a refused connection turns the server flag off in
 * SessionUtil, and response, request and entity go to HttpUtils.destroy in finally.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransmissaoLaudoHttpRequest {
	@Autowired
	private ThunderaClient client;

	@Autowired
	private ThunderaZip zip;

	public static enum KeyParam {
		URL, UUID, CENTRAL, LAUDADOR, ARQUIVO, CONTEUDO, CHECKSUM
	}

	public static enum KeyResponse {
		HABILITADO
	}

	/**
	 * Returns an empty map when the client is null or a step throws, so a missing HABILITADO means
	 * no status was read, which is distinct from false.
	 */
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> map) {
		Map<KeyResponse, Object> response = new HashMap<>();
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		byte[] conteudo = null;
		byte[] zip = null;
		try {
			String system = String.format("%s%s", (String) map.get(KeyParam.URL), "/thundera/service/exame/transmissao/enviolaudo");
			String uuid = (String) map.get(KeyParam.UUID);
			String central = (String) map.get(KeyParam.CENTRAL);
			String laudador = (String) map.get(KeyParam.LAUDADOR);
			String arquivo = (String) map.get(KeyParam.ARQUIVO);
			conteudo = (byte[]) map.get(KeyParam.CONTEUDO);
			String checksum = (String) map.get(KeyParam.CHECKSUM);
			// Zipping happens before the client check, so the compressed copy exists alongside the
			// original until finally clears both references.
			zip = this.zip.zip(conteudo);

			CloseableHttpClient httpClient = this.client.client();
			if (httpClient == null) {
				return response;
			}

			// Form encoding turns spaces into plus signs, so "laudo final.pdf" is sent as
			// "laudo+final.pdf".
			ContentBody body = new ByteArrayBody(zip, URLEncoder.encode(arquivo, "UTF-8"));
			HttpEntity entity = MultipartEntityBuilder.create().addTextBody("model", "laudo").addTextBody("exame", uuid)
					.addTextBody("central", central).addTextBody("laudador", laudador).addTextBody("checksum", checksum)
					.addPart("multipart", body).build();

			httpPost = new HttpPost(system);
			httpPost.setEntity(entity);

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			ThunderaLog.debug("Operação HTTP -> Transmissão do Laudo. Retorno: " + String.valueOf(code));
			if (code == 200) {
				response.put(KeyResponse.HABILITADO, true);
			} else {
				response.put(KeyResponse.HABILITADO, false);
			}
		} catch (HttpHostConnectException ex) {
			// This is the only catch that changes shared session state; the others only log.
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (UnsupportedEncodingException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (ClientProtocolException ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} catch (Exception ex) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), ex.getMessage()));
		} finally {
			// drop references to the payload buffers
			conteudo = null;
			zip = null;
			HttpUtils.destroy(this.client, httpResponse, httpPost, httpEntity);
		}
		return response;
	}
}
