/*
 * Maps the current result-set row to a Pacote: name, index, sent flag, processing time, send time,
 * size and its owning exam.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class PacoteMapper implements Mapper<Pacote> {

	@Override
	public Pacote row(ResultSet result) throws SQLException {
		
		Pacote pacote = new Pacote();
		
		pacote.setId(result.getLong("ID"));
		pacote.setNome(result.getString("NOME"));
		// getInt and getLong yield 0 for SQL NULL, so a missing INDICE, TEMPO_ENVIO or
		// TAMANHO_PACOTE reads as 0.
		pacote.setIndice(result.getInt("INDICE"));
		pacote.setEnviado(result.getBoolean("ENVIADO"));
		pacote.setProcessado(result.getTimestamp("PROCESSADO"));
		pacote.setTempoEnvio(result.getLong("TEMPO_ENVIO"));
		pacote.setTamanhoPacote(result.getLong("TAMANHO_PACOTE"));
		// The owning exam is a stub holding only the FK_EXAME id, not a fully mapped Exame.
		pacote.setExame(new Exame());
		pacote.getExame().setId(result.getLong("FK_EXAME"));
				
		return pacote;
	}
	
}
