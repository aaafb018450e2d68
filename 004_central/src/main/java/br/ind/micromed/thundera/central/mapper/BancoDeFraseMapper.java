/*
 * Maps the current row of a result set to a BancoDeFrase holding an id and a phrase text.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.BancoDeFrase;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class BancoDeFraseMapper implements Mapper<BancoDeFrase> {

	@Override
	public BancoDeFrase row(ResultSet result) throws SQLException {
		
		BancoDeFrase frase = new BancoDeFrase();
		// Reads by column position, not name, so the query must select the id first and the phrase
		// second.
		frase.setId(result.getLong(1));
		frase.setFrase(result.getString(2));
		
		return frase;
	}
}
