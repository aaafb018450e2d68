/*
 * Maps the current result-set row to a CredencialSenha, a stored password tied to a credential id,
 * with its creation date.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.CredencialSenha;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class CredencialSenhaMapper implements Mapper<CredencialSenha> {

	@Override
	public CredencialSenha row(ResultSet result) throws SQLException {
		
		CredencialSenha credencialSenha = new CredencialSenha();
		
		credencialSenha.setId(result.getLong("ID"));
		credencialSenha.setCredencialId(result.getLong("CREDENCIAL_ID"));
		credencialSenha.setSenha(result.getString("SENHA"));
		// getDate returns null when DATA_CRIACAO is SQL NULL.
		credencialSenha.setDataCriacao(result.getDate("DATA_CRIACAO"));
				
		return credencialSenha;
	}
}
