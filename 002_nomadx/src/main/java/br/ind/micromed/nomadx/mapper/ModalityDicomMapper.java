/*
 * Maps a modality row to a ModalityDicom with its id, name and PADRAO flag. A NULL PADRAO reads as
 * false, and callers advance the cursor themselves.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.ModalityDicom;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ModalityDicomMapper implements Mapper<ModalityDicom> {

	@Override
	public ModalityDicom row(ResultSet result) throws SQLException {

		ModalityDicom modalityDicom = new ModalityDicom();
		modalityDicom.setId(result.getLong("ID"));
		modalityDicom.setNome(result.getString("NOME"));
		modalityDicom.setPadrao(result.getBoolean("PADRAO"));
		return modalityDicom;
	}

}
