/*
 * Copies the current result-set row into an Extensao: id, type, description and automatic flag.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Extensao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ExtensaoMapper implements Mapper<Extensao> {

	@Override
	public Extensao row(ResultSet result) throws SQLException {
		
		Extensao extensao = new Extensao();
		extensao.setId(result.getLong("ID"));
		extensao.setTipo(result.getString("TIPO"));
		// DESCRICAO is the text ExameMapper writes into an exam's type whenever the repository
		// returns an extension for that exam.
		extensao.setDescricao(result.getString("DESCRICAO"));
		extensao.setAutomatico(result.getBoolean("AUTOMATICO"));
		
		return extensao;
	}	
}
