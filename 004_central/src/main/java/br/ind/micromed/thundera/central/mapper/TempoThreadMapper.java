/*
 * Builds a TempoThread from the current result-set row, reading the id, an integer status and
 * three integer counts for downloaded exams, available exams and available reports.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.TempoThread;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class TempoThreadMapper implements Mapper<TempoThread> {

	@Override
	public TempoThread row(ResultSet result) throws SQLException {
		
		TempoThread tempoThread = new TempoThread();
		tempoThread.setId(result.getLong("ID"));
		// STATUS is an integer code here, unlike the string STATUS that ExameMapper reads for
		// exams.
		tempoThread.setStatus(result.getInt("STATUS"));
		tempoThread.setExamesBaixados(result.getInt("EXAMES_BAIXADOS"));
		tempoThread.setExamesDisponiveis(result.getInt("EXAMES_DISPONIVEIS"));
		tempoThread.setLaudosDisponiveis(result.getInt("LAUDOS_DISPONIVEIS"));
				
		return tempoThread;
	}
}
