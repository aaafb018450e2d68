/*
 * Loads the stored Webservice and hands it to TesteConexaoRequestHttp, so the saved configuration
 * is tested exactly as one passed in directly; its own arguments are ignored.
 */
package br.ind.micromed.nomadx.http;

import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import org.springframework.stereotype.Component;

/**
 * Testa se o webservice gravado responde (POST autorizador/status, HTTP 200).
 */
@Component
public class TesteInternetRequestHttp implements RequestHttp<Boolean> {

	@Override
	public Boolean request(Object... arg) {

		final WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
		final Webservice webservice = webserviceRepositorio.buscaWebservice();

		return SpringIoC.inject(TesteConexaoRequestHttp.class).request(webservice);
	}

}
