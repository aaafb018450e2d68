/*
 * Maps the current row of a physician query to a Medico, copying the requester's first and last
 * name, clinic and diary instruction as strings; the cursor is neither moved nor closed here.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.Medico;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class MedicoMapper implements Mapper<Medico> {

	public Medico row(ResultSet result) throws SQLException {
		Medico medico = new Medico();
		medico.setId(result.getLong("ID"));
		medico.setNomeSolicitante(result.getString("NOME_SOLICITANTE"));
		medico.setSobrenomeSolicitante(result.getString("SOBRENOME_SOLICITANTE"));
		medico.setClinica(result.getString("CLINICA"));
		medico.setInstrucaoDiario(result.getString("INSTRUCAO_DIARIO"));
		return medico;
	}

}
