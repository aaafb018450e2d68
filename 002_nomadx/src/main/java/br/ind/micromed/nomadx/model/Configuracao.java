package br.ind.micromed.nomadx.model;

import java.util.Date;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for CONFIGURACAO: one row with the last start of the program (clock check).
 */
@DatabaseTable(tableName = "CONFIGURACAO")
public class Configuracao {

	//region Atributos

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return this.id;
	}
	public void setId(Long value) {
		this.id = value;
	}

	@DatabaseField(columnName = "ULTIMO_ACESSO")
	private Date ultimoAcesso;
	public Date getUltimoAcesso() {
		return this.ultimoAcesso;
	}
	public void setUltimoAcesso(Date value) {
		this.ultimoAcesso = value;
	}

	//endregion Atributos

}
