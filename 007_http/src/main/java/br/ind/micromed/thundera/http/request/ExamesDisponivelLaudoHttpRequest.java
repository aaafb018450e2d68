/*
 * Fetches from the server the exams available for a report, posting uuid, build, mac and tipos as
 * form fields with model=central. It returns an enabled flag plus the unzipped response body as a
 * string. The injected ThunderaClient supplies the HTTP client, and ThunderaZip unpacks the stream
 * of a 200 response before UTF-8 decoding. Whatever path the call takes, the finally block passes
 * the request objects to HttpUtils.destroy. A refused host connection clears the session's
 * server-enabled flag.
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

/**
 * Default singleton scope, but doRequest keeps every request value in locals, so each call works
 * independently on the shared instance.
 */
@Component
public class ExamesDisponivelLaudoHttpRequest {
	
	@Autowired
	private ThunderaClient client;
	
	@Autowired
	private ThunderaZip zip;
	
	public enum KeyParam {URL, UUID, BUILD, MAC, TIPOS}
	public enum KeyResponse {HABILITADO, JSON}
	
	@SuppressWarnings("resource")
	public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> requestParams) {
		
		// Left empty when the client is null or an exception is caught. Once a status code is
		// read, it gets both HABILITADO and JSON.
		Map<KeyResponse, Object> response = new HashMap<>();
		
		HttpPost httpPost = null;
		HttpEntity httpEntity = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			
			String url = String.format("%s%s", (String) requestParams.get(KeyParam.URL), "/thundera/service/exame/disponiveis/laudo");
			String uuid = (String) requestParams.get(KeyParam.UUID);
			String build = (String) requestParams.get(KeyParam.BUILD);
			String mac = (String) requestParams.get(KeyParam.MAC);
			// Each parameter is cast to String, so a non-String value in the map throws
			// ClassCastException, which the generic handler below catches.
			String tipos = (String) requestParams.get(KeyParam.TIPOS);
			
			CloseableHttpClient httpClient = client.client();
			
			if(httpClient == null)
				return response;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(5);
			params.add(new BasicNameValuePair("model", "central"));
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("build", build));
			params.add(new BasicNameValuePair("mac", mac));
			params.add(new BasicNameValuePair("tipos", tipos));
			
			httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
			
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			// A 200 yields HABILITADO true with the body, a 403 yields true with no JSON, and any
			// other code yields false with no JSON.
			if(statusCode == 200) {
				
				response.put(KeyResponse.HABILITADO, true);
				
				// The entity content is consumed here as a compressed stream, before
				// HttpUtils.destroy runs in the finally block.
				byte[] buf = zip.unzip(httpEntity.getContent());
				String bString = new String(buf, "UTF-8");
				buf = null;
				
				// A body that is exactly the text null becomes a Java null, so callers test JSON
				// for null rather than parsing it.
				response.put(KeyResponse.JSON, bString.equals("null") ? null : bString);
			} else if(statusCode == 403) {
				response.put(KeyResponse.HABILITADO, true);
				response.put(KeyResponse.JSON, null);
			} else {
				response.put(KeyResponse.HABILITADO, false);
				response.put(KeyResponse.JSON, null);
			}
		
		} catch (HttpHostConnectException e) {
			SessionUtil.setEnabledServer(false);
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (ClientProtocolException e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		} catch (Exception e) {
			ThunderaLog.error(String.format("%s -> %s", this.getClass().getSimpleName(), e.getMessage()));
		}finally{
			
			HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
		}
		return response;
	}

}
