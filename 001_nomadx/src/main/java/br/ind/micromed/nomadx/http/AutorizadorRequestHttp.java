/*
 * Asks a web service to authorize a serial number and decodes its reply. request loads the
 * Webservice settings and switches the shared ClientOkHttp to or from a proxy. It then posts an
 * empty form and passes the body to processaResposta, which splits it and decrypts two fields.
 * Every failure path returns null.
 */
package br.ind.micromed.nomadx.http;

import br.ind.micromed.nomadx.cipher.EncryptionUtil;
import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AutorizadorRequestHttp implements RequestHttp<String[]> {

	@Override
	public String[] request(Object... arg) {
		
		Response response = null;
		ClientOkHttp clientOkHttp = ClientOkHttp.getInstance();
		
		try {
			
			// Only arg[0] is read, and it must be a String serial number.
			if (arg.length <= 0) {
				return null;
			}
			
			final WebserviceRepositorio webserviceARepositorio = SpringIoC.inject(WebserviceRepositorio.class);
			final Webservice webservice = webserviceARepositorio.buscaWebservice();
			
			clientOkHttp.useProxy(webservice);
			
			final String numeroSerie = (String) arg[0];
			// The serial gets three leading zeros, and X-Content-Length counts them plus the
			// serial: serial 12345 gives a path ending 00012345 and a header of 8.
			String url = webservice.getURL("autorizador/autorizacao/holter/000" + numeroSerie);
			
			RequestBody formBody = new FormBody.Builder().build();
			Request request = new Request.Builder()
					.url(url)
					.header("X-User-Agent", "Holter")
					.header("X-Content-Length", "" + (numeroSerie.length() + 3))
					.post(formBody)
					.build();

			response = clientOkHttp.okHttpClient().newCall(request).execute();
			
			if (!response.isSuccessful()) {
				return null;
			}
			final String resposta = response.body().string();
			return processaResposta(resposta, numeroSerie);
		} catch (Exception ex) {

			ThunderaLog.error(ex.getMessage(), ex);
			
			return null;
		} finally {
			
			if(response != null){
				response.close();
			}
			
			// Runs after every call, whether it succeeded or failed: the pool counts are logged
			// and all idle connections are closed, so the next request opens a fresh connection.
			ConnectionPool connectionPool = clientOkHttp.okHttpClient().connectionPool(); 
			ThunderaLog.info(String.format("OkHttpClient connection: %d total / %d idle", connectionPool.connectionCount(), connectionPool.idleConnectionCount()));
			connectionPool.evictAll();
		}
		
	}
	
	private String[] processaResposta(String output, String numeroSerie) {
		// A blank reply, or one that contains the serial, gives null. Otherwise the first two ';'
		// fields are Base64-decoded and decrypted. An exception here, such as one raised by a
		// reply with fewer than two fields, reaches request's catch and also gives null.
		if (StringUtils.isEmpty(output) || output.contains(numeroSerie)) {
			return null;
		} else {
			final String[] token = output.split(";");

			String licenca1 = EncryptionUtil.decrypt(Base64.decodeBase64(token[0]));
			String licenca2 = EncryptionUtil.decrypt(Base64.decodeBase64(token[1]));

			return new String[]{output, licenca1, licenca2};
		}
	}

}
