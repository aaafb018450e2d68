/*
 * Converts the current result-set row into a Webservice holding the service address, port,
 * protocol and context, plus SSL and proxy settings including proxy credentials.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Webservice;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class WebServiceMapper implements Mapper<Webservice> {

	@Override
	public Webservice row(ResultSet result) throws SQLException {
		
		Webservice webservice = new Webservice();
		webservice.setId(result.getLong("ID"));
		webservice.setEndereco(result.getString("ENDERECO"));
		webservice.setPorta(result.getInt("PORTA"));
		webservice.setProtocolo(result.getString("PROTOCOLO"));
		webservice.setContexto(result.getString("CONTEXTO"));
		// The columns are named SSL and PROXY, while the properties they fill are usaSSL and
		// usaProxy.
		webservice.setUsaSSL(result.getBoolean("SSL"));
		webservice.setUsaProxy(result.getBoolean("PROXY"));
		webservice.setEnderecoProxy(result.getString("ENDERECO_PROXY"));
		// getInt yields 0 for SQL NULL, so an unset proxy port reads as 0 even when PROXY is
		// false.
		webservice.setPortaProxy(result.getInt("PORTA_PROXY"));
		webservice.setUsuarioProxy(result.getString("USUARIO_PROXY"));
		webservice.setSenhaProxy(result.getString("SENHA_PROXY"));
		
		return webservice;
	}	
}
