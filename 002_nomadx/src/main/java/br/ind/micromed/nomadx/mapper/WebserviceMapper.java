/*
 * Maps a web service settings row into a Webservice: its address, port and protocol, plus a PROXY
 * flag and the proxy's address, port, user and password.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.Webservice;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class WebserviceMapper implements Mapper<Webservice> {

	@Override
	public Webservice row(ResultSet result) throws SQLException {

		Webservice webservice = new Webservice();
		webservice.setId(result.getLong("ID"));
		webservice.setEndereco(result.getString("ENDERECO"));
		webservice.setPorta(result.getInt("PORTA"));
		webservice.setProtocolo(result.getString("PROTOCOLO"));
		// The column PROXY feeds setUsaProxy, and a NULL value reads as false.
		webservice.setUsaProxy(result.getBoolean("PROXY"));
		webservice.setEnderecoProxy(result.getString("ENDERECO_PROXY"));
		webservice.setPortaProxy(result.getInt("PORTA_PROXY"));
		webservice.setUsuarioProxy(result.getString("USUARIO_PROXY"));
		webservice.setSenhaProxy(result.getString("SENHA_PROXY"));

		return webservice;
	}

}
