/*
 * Maps the current result-set row to an ExameTriangulacao with its sent and downloaded flags, file
 * and operation, linked to a stub Exame.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ExameTriangulacaoMapper implements Mapper<ExameTriangulacao> {

	@Override
	public ExameTriangulacao row(ResultSet result) throws SQLException {
		
		ExameTriangulacao exameTriangulacao = new ExameTriangulacao();
		exameTriangulacao.setId(result.getLong("ID"));
		exameTriangulacao.setEnviado(result.getBoolean("ENVIADO"));
		exameTriangulacao.setBaixado(result.getBoolean("BAIXADO"));
		exameTriangulacao.setArquivo(result.getString("ARQUIVO"));
		exameTriangulacao.setOperacao(result.getString("OPERACAO"));
		exameTriangulacao.setExame(new Exame());
		// The linked Exame is a fresh stub carrying only the FK_EXAME id, plus UUID when readable;
		// any exception reading UUID is swallowed and leaves it unset.
		exameTriangulacao.getExame().setId(result.getLong("FK_EXAME"));
		
		// The UUID column is optional in the result set
		try { exameTriangulacao.getExame().setUuid(result.getString("UUID")); } catch (Exception e) {}
				
		// Other Exame fields stay at their defaults.
		return exameTriangulacao;
	}
}
