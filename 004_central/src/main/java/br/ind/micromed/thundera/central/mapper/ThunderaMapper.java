/*
 * Converts the current result-set row into a Thundera, copying the id, name, UUID and two boolean
 * flags by column name.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Thundera;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ThunderaMapper implements Mapper<Thundera> {

	@Override
	public Thundera row(ResultSet result) throws SQLException {
		
		Thundera thundera = new Thundera();
		
		thundera.setId(result.getLong("ID"));
		thundera.setNome(result.getString("NOME"));
		thundera.setUuid(result.getString("UUID"));
		thundera.setHabilitado(result.getBoolean("HABILITADO"));
		// getBoolean returns false for SQL NULL, so missing flags read as disabled.
		thundera.setThunderaFull(result.getBoolean("THUNDERA_FULL"));
				
		return thundera;
	}
}
