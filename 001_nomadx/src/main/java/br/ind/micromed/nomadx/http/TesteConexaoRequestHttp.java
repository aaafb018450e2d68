/*
 * Sends an empty form POST to the status address of the Webservice given as the first argument and
 * answers true only for HTTP 200. Any exception, including a missing or wrongly typed argument or
 * a failed connection, is logged and gives false.
 */
package br.ind.micromed.nomadx.http;

import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.stereotype.Component;

/**
 * Testa a configuração de webservice recebida, gravada ou não (POST autorizador/status, HTTP 200).
 */
@Component
public class TesteConexaoRequestHttp implements RequestHttp<Boolean> {

	@Override
	public Boolean request(Object... arg) {

		Response response = null;
		ClientOkHttp clientOkHttp = ClientOkHttp.getInstance();

		try {

			final Webservice webservice = (Webservice) arg[0];

			// Applied to the shared client before okHttpClient() is read, the same order
			// StatusUpdateRequestHttp keeps.
			clientOkHttp.useProxy(webservice);

			Request request = new Request.Builder()
					.url(webservice.getURL("autorizador/status"))
					.post(new FormBody.Builder().build())
					.build();

			response = clientOkHttp.okHttpClient().newCall(request).execute();

			return response.code() == 200;
		} catch (Exception ex) {

			ThunderaLog.error(ex.getMessage(), ex);

			return false;
		} finally {

			if (response != null) {
				response.close();
			}
		}
	}

}
