/*
 * Maps one recorder row to a Gravador, including its four dates and the BASE64 text column. A SQL
 * NULL date arrives as null, while a NULL ATIVADO reads as false.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.Gravador;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class GravadorMapper implements Mapper<Gravador> {

	public Gravador row(ResultSet result) throws SQLException {

		Gravador gravador = new Gravador();
		gravador.setId(result.getLong("ID"));
		gravador.setNome(result.getString("NOME"));
		gravador.setNumeroSerie(result.getString("NUMERO_SERIE"));
		gravador.setAtivado(result.getBoolean("ATIVADO"));
		gravador.setInicio(result.getDate("DATA_INICIO"));
		gravador.setProxima(result.getDate("PROXIMA_DATA"));
		gravador.setVencimento(result.getDate("DATA_VENCIMENTO"));
		gravador.setBloqueio(result.getDate("DATA_BLOQUEIO"));
		gravador.setBase64(result.getString("BASE64"));

		return gravador;
	}

}
