/*
 * Converts the current result-set row into a Credencial, including user, password, permission and
 * single-sign-on fields.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Credencial;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class CredencialMapper implements Mapper<Credencial> {

	@Override
	public Credencial row(ResultSet result) throws SQLException {
		
		Credencial credencial = new Credencial();
		// The local row ID goes into key while ID_SERVER goes into id, so code holding a
		// Credencial must use key for this table's primary key and id for the server-side
		// identifier.
		credencial.setKey(result.getLong("ID"));
		credencial.setId(result.getLong("ID_SERVER"));
		credencial.setUsuario(result.getString("USUARIO"));
		credencial.setSenha(result.getString("SENHA"));
		credencial.setHabilitado(result.getBoolean("HABILITADO"));
		credencial.setPermissao(result.getString("PERMISSAO"));	
		credencial.setDeveTrocarDeSenha(result.getBoolean("DEVE_TROCAR_DE_SENHA"));
		credencial.setUtilizaSso(result.getBoolean("UTILIZA_SSO"));
		credencial.setLoginSso(result.getString("LOGIN_SSO"));
				
		return credencial;
	}
}
