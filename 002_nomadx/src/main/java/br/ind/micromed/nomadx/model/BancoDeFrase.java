/*
 * Maps one row of BANCO_DE_FRASES to an object through ORMLite, with a generated numeric ID and
 * the phrase text in FRASE.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for BANCO_DE_FRASES (phrase bank).
 */
@DatabaseTable(tableName = "BANCO_DE_FRASES")
public class BancoDeFrase {

	//region Atributos

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	/**
	 * Null until ORMLite inserts the row and writes the generated ID back.
	 */
	public Long getId() {
		return this.id;
	}
	public void setId(Long value) {
		this.id = value;
	}

	@DatabaseField(columnName = "FRASE")
	private String frase;
	public String getFrase() {
		return this.frase;
	}
	public void setFrase(String value) {
		this.frase = value;
	}

	//endregion Atributos

}
