/*
 * Turns the current row of a credential query into a Credencial, reading each column by name. The
 * caller positions and closes the ResultSet, and a NULL boolean column reads as false.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.Credencial;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class CredencialMapper implements Mapper<Credencial> {

	public Credencial row(ResultSet result) throws SQLException {
		
		Credencial credencial = new Credencial();
		credencial.setId(result.getLong("ID"));
		credencial.setUsuario(result.getString("USUARIO"));
		credencial.setSenha(result.getString("SENHA"));
		credencial.setAdministrador(result.getBoolean("ADMINISTRADOR"));
		credencial.setPodeRemover(result.getBoolean("PODE_REMOVER"));
		
		return credencial;
	}

}
