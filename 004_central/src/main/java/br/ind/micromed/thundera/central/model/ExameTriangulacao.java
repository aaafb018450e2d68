/*
 * Maps a row of EXAME_TRIANGULACAO that links a file name and a one-character operation to an
 * Exame, with enviado and baixado flags that start false.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EXAME_TRIANGULACAO")
public class ExameTriangulacao {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "ENVIADO")
	private boolean enviado = false;
	
	@DatabaseField(columnName = "BAIXADO")
	private boolean baixado = false;
	
	@DatabaseField(columnName = "ARQUIVO")
	private String arquivo = "";
	
	/**
	 * Declared with width 1, so the column holds a single character; empty on a new object.
	 */
	@DatabaseField(columnName = "OPERACAO", width = 1)
	private String operacao = "";
	
	/**
	 * ORMLite stores only the referenced exam's id in FK_EXAME. A row read back yields an Exame
	 * with just its id set and its other fields at their defaults, unless it is refreshed.
	 */
	@DatabaseField(foreign = true, columnName = "FK_EXAME")
	private Exame exame;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public boolean isEnviado() {
		return enviado;
	}
	
	public void setEnviado(boolean enviado) {
		this.enviado = enviado;
	}
	
	public boolean isBaixado() {
		return baixado;
	}
	
	public void setBaixado(boolean baixado) {
		this.baixado = baixado;
	}
	
	public String getArquivo() {
		return arquivo;
	}
	
	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}
	
	public String getOperacao() {
		return operacao;
	}
	
	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}
	
	public Exame getExame() {
		return exame;
	}
	
	public void setExame(Exame exame) {
		this.exame = exame;
	}
}
