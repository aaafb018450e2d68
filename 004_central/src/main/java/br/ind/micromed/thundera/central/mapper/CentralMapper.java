/*
 * Converts the current result-set row into a Central, copying the id, the three PATH_ columns and
 * the sound-alert flag by column name.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Central;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class CentralMapper implements Mapper<Central> {

	@Override
	public Central row(ResultSet result) throws SQLException {
		
		Central central = new Central();
		central.setId(result.getLong("ID"));
		central.setTelemedicina(result.getString("PATH_TELEMEDICINA"));
		central.setThundera(result.getString("PATH_THUNDERA"));
		central.setNomad(result.getString("PATH_NOMAD"));
		// getBoolean yields false for SQL NULL, so a missing flag reads as sound alerts off.
		central.setAvisoSonoro(result.getBoolean("AVISO_SONORO"));
				
		return central;
	}
	
}
