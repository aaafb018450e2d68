/*
 * Posts the two String arguments as the form fields build and arquivo to the stored web service's
 * update address and returns the body bytes of a 200 reply. The request goes through the shared
 * ClientOkHttp instance after the stored configuration's proxy is applied to it.
 */
package br.ind.micromed.nomadx.http;

import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.stereotype.Component;

/**
 * Baixa um arquivo da atualização do NomadX (POST autorizador/api/update/nomadx, campos build e
 * arquivo). Devolve o conteúdo com HTTP 200, senão null.
 */
@Component
public class StatusUpdateRequestHttp implements RequestHttp<byte[]> {

	@Override
	public byte[] request(Object... arg) {

		// Declared outside the try so the finally block can close it; it stays null when anything
		// throws before execute returns.
		Response response = null;
		ClientOkHttp clientOkHttp = ClientOkHttp.getInstance();

		try {

			final WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
			final Webservice webservice = webserviceRepositorio.buscaWebservice();

			clientOkHttp.useProxy(webservice);

			// Both arguments are cast to String here, so a missing or non-String argument throws
			// inside the try and ends as a logged null.
			FormBody formBody = new FormBody.Builder()
					.add("build", (String) arg[0])
					.add("arquivo", (String) arg[1])
					.build();
			Request request = new Request.Builder()
					.url(webservice.getURL("autorizador/api/update/nomadx"))
					.post(formBody)
					.build();

			response = clientOkHttp.okHttpClient().newCall(request).execute();

			// Any status other than 200 gives null without reading the body; the finally block
			// still closes the response.
			if (response.code() != 200) {
				return null;
			}
			return response.body().bytes();
		} catch (Exception ex) {

			ThunderaLog.error(ex.getMessage(), ex);

			return null;
		} finally {

			if (response != null) {
				response.close();
			}
		}
	}

}
