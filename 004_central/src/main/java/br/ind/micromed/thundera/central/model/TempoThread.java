/*
 * Maps a row of TEMPO_THREAD that holds four integer settings under a generated id.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TEMPO_THREAD")
public class TempoThread {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	/**
	 * New objects start at 30, 3, 10 and 3 for status, examesBaixados, examesDisponiveis and
	 * laudosDisponiveis. A row read from the table replaces these values, and as primitive ints
	 * the fields are never null.
	 */
	@DatabaseField(columnName = "STATUS")
	private int status = 30;
	
	@DatabaseField(columnName = "EXAMES_BAIXADOS")
	private int examesBaixados = 3;
	
	@DatabaseField(columnName = "EXAMES_DISPONIVEIS")
	private int examesDisponiveis = 10;
	
	@DatabaseField(columnName = "LAUDOS_DISPONIVEIS")
	private int laudosDisponiveis = 3;

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getExamesBaixados() {
		return examesBaixados;
	}
	
	public void setExamesBaixados(int examesBaixados) {
		this.examesBaixados = examesBaixados;
	}
	
	public int getExamesDisponiveis() {
		return examesDisponiveis;
	}
	
	public void setExamesDisponiveis(int examesDisponiveis) {
		this.examesDisponiveis = examesDisponiveis;
	}
	
	public int getLaudosDisponiveis() {
		return laudosDisponiveis;
	}
	
	public void setLaudosDisponiveis(int laudosDisponiveis) {
		this.laudosDisponiveis = laudosDisponiveis;
	}
}
