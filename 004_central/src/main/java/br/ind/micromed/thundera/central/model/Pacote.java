/*
 * ORMLite row of PACOTE holding one packet's name, index, sent flag, processing time, send time
 * and size. It is tied to its exam through FK_EXAME, the column that Exame.pacotes is built from.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One packet of an exam being downloaded.
 */
@DatabaseTable(tableName = "PACOTE")
public class Pacote {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "NOME")
	private String nome = "";
	
	/**
	 * Starts at 0. Nothing here checks that the indices of one exam are unique or consecutive.
	 */
	@DatabaseField(columnName = "INDICE")
	private int indice = 0;
	
	/**
	 * A new packet starts as not sent.
	 */
	@DatabaseField(columnName = "ENVIADO")
	private boolean enviado = false;
	
	/**
	 * Defaults to the moment the object is built, so a packet created without setProcessado
	 * records its construction time. A row read back gets the stored value instead.
	 */
	@DatabaseField(columnName = "PROCESSADO")
	private Date processado = new Date();
	
	@DatabaseField(columnName = "TEMPO_ENVIO")
	private long tempoEnvio = 0L;
	
	@DatabaseField(columnName = "TAMANHO_PACOTE")
	private long tamanhoPacote = 0L;
	
	/**
	 * The owner side of Exame.pacotes.
	 */
	@DatabaseField(foreign = true, columnName = "FK_EXAME")
	private Exame exame;
	
	/**
	 * Null until ORMLite inserts the row and writes the generated ID back.
	 */
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public int getIndice() {
		return indice;
	}
	
	public void setIndice(int indice) {
		this.indice = indice;
	}
	
	public boolean isEnviado() {
		return enviado;
	}
	
	public void setEnviado(boolean enviado) {
		this.enviado = enviado;
	}
	
	public Date getProcessado() {
		return processado;
	}
	
	public void setProcessado(Date processado) {
		this.processado = processado;
	}
	
	public long getTempoEnvio() {
		return tempoEnvio;
	}
	
	public void setTempoEnvio(long tempoEnvio) {
		this.tempoEnvio = tempoEnvio;
	}
	
	public long getTamanhoPacote() {
		return tamanhoPacote;
	}
	
	public void setTamanhoPacote(long tamanhoPacote) {
		this.tamanhoPacote = tamanhoPacote;
	}
	
	/**
	 * After a read, this holds an Exame with only its ID filled unless it is refreshed, because
	 * the foreign field is not auto-refreshed.
	 */
	public Exame getExame() {
		return exame;
	}
	
	public void setExame(Exame exame) {
		this.exame = exame;
	}
}
