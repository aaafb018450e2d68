/*
 * Reads a settings row into a NomadX: the numeric TIPO, the folder and USB drive paths, and two
 * on/off flags.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.NomadX;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class NomadXMapper implements Mapper<NomadX> {

	public NomadX row(ResultSet result) throws SQLException {

		NomadX nomadX = new NomadX();
		nomadX.setId(result.getLong("ID"));
		// getInt returns 0 for a NULL TIPO, so an unset type cannot be told apart from a stored 0.
		nomadX.setTipo(result.getInt("TIPO"));
		nomadX.setNomad(result.getString("PASTA_NOMAD"));
		nomadX.setNomadx(result.getString("PASTA_NOMADX"));
		nomadX.setUnidadeUsb(result.getString("UNIDADE_USB"));
		nomadX.setDestinoBin(result.getString("DESTINO_BIN"));
		nomadX.setPastaLaudo(result.getString("PASTA_LAUDO"));
		nomadX.setDiarioExame(result.getBoolean("DIARIO_EXAME"));
		nomadX.setAvisoSonoro(result.getBoolean("AVISO_SONORO"));
		return nomadX;
	}

}
