/*
 * ORMLite row of BANCO_DE_FRASES, holding a generated ID and the phrase text.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored phrase for the repeat-exam justification.
 */
@DatabaseTable(tableName = "BANCO_DE_FRASES")
public class BancoDeFrase {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	/**
	 * Starts empty rather than null, but the one-argument constructor and setFrase accept null.
	 */
	@DatabaseField(columnName = "FRASE")
	private String frase = "";
	
	/**
	 * ORMLite needs this no-argument constructor to build the rows it reads.
	 */
	public BancoDeFrase() {
		//Default constructor
	}
	
	public BancoDeFrase(String frase) {
		this.frase = frase;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getFrase() {
		return frase;
	}
	
	public void setFrase(String frase) {
		this.frase = frase;
	}
}
