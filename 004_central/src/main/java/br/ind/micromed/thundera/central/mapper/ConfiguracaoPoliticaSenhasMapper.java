/*
 * Builds a ConfiguracaoPoliticaSenhas from the current result-set row, reading the id, service id,
 * permission, password type, expiration value and repetition value by column name.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ConfiguracaoPoliticaSenhasMapper implements Mapper<ConfiguracaoPoliticaSenhas> {

	@Override
	public ConfiguracaoPoliticaSenhas row(ResultSet result) throws SQLException {
		
		ConfiguracaoPoliticaSenhas configuracaoPoliticaSenhas = new ConfiguracaoPoliticaSenhas();
		
		configuracaoPoliticaSenhas.setId(result.getLong("ID"));
		configuracaoPoliticaSenhas.setServicoId(result.getLong("SERVICO_ID"));
		configuracaoPoliticaSenhas.setPermissao(result.getString("PERMISSAO"));
		configuracaoPoliticaSenhas.setTipoSenha(result.getString("TIPO_SENHA"));
		// getInt yields 0 for SQL NULL, so an unset EXPIRACAO_EM or REPETICAO arrives as 0 and
		// cannot be told apart from an explicit 0.
		configuracaoPoliticaSenhas.setExpiracaoEm(result.getInt("EXPIRACAO_EM"));
		configuracaoPoliticaSenhas.setRepeticao(result.getInt("REPETICAO"));
				
		return configuracaoPoliticaSenhas;
	}
}
