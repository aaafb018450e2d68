/*
 * Builds a Laudo from the current result-set row, with file name, upload timestamp, viewed flag
 * and a reference to its exam.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Laudo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class LaudoMapper implements Mapper<Laudo> {

	@Override
	public Laudo row(ResultSet result) throws SQLException {
		
		Laudo laudo = new Laudo();
		laudo.setId(result.getLong("ID"));
		laudo.setArquivo(result.getString("ARQUIVO"));
		laudo.setUpload(result.getTimestamp("UPLOAD"));
		laudo.setVisualizado(result.getBoolean("VISUALIZADO"));
		// The exam is a new stub with only the FK_EXAME id set; callers needing exam details must
		// load it separately.
		laudo.setExame(new Exame());
		laudo.getExame().setId(result.getLong("FK_EXAME"));
		
				
		return laudo;
	}
	
}
