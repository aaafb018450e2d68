/*
 * Turns the current result-set row into a Localidade holding a location name and a link to its
 * credential.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Localidade;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class LocalidadeMapper implements Mapper<Localidade> {

	@Override
	public Localidade row(ResultSet result) throws SQLException {
		
		Localidade localidade = new Localidade();
		localidade.setId(result.getLong("ID"));
		localidade.setLocal(result.getString("LOCAL"));
		// The credential is a fresh stub whose id comes from FK_CREDENCIAL; all its other fields
		// stay at their defaults.
		localidade.setCredencial(new Credencial());
		localidade.getCredencial().setId(result.getLong("FK_CREDENCIAL"));
				
		return localidade;
	}
	
}
