/*
 * ORMLite row of EXTENSAO with a generated ID, a type, a description and an automatic flag, each
 * with a non-null starting value.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An exam type this central receives: tipo is the upper-case file type, descricao the name shown.
 */
@DatabaseTable(tableName = "EXTENSAO")
public class Extensao {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	/**
	 * Both strings start empty, so a new object has no null text until a setter passes null.
	 */
	@DatabaseField(columnName = "TIPO")
	private String tipo = "";
	
	@DatabaseField(columnName = "DESCRICAO")
	private String descricao = "";
	
	@DatabaseField(columnName = "AUTOMATICO")
	private boolean automatico = false;
	
	/**
	 * There is a setter but no getter for the ID. ORMLite fills the generated ID straight into the
	 * field, so reads still work.
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getTipo() {
		return tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public boolean isAutomatico() {
		return automatico;
	}
	
	public void setAutomatico(boolean automatico) {
		this.automatico = automatico;
	}
}
