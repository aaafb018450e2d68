/*
 * Maps a row of the LAUDO table: a file name, an upload time and a viewed flag, linked to its
 * Exame through FK_EXAME.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "LAUDO")
public class Laudo {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "ARQUIVO")
	private String arquivo = "";
	
	/**
	 * Starts at the moment the object is built, so a new Laudo saved without setUpload records its
	 * creation time.
	 */
	@DatabaseField(columnName = "UPLOAD")
	private Date upload = new Date();
	
	@DatabaseField(columnName = "VISUALIZADO")
	private boolean visualizado = false;
	
	/**
	 * Only the exam's id is stored in this column; reading a row gives an Exame that carries just
	 * that id.
	 */
	@DatabaseField(foreign = true, columnName = "FK_EXAME")
	private Exame exame;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getArquivo() {
		return arquivo;
	}
	
	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}
	
	public Date getUpload() {
		return upload;
	}
	
	public void setUpload(Date upload) {
		this.upload = upload;
	}
	
	public boolean isVisualizado() {
		return visualizado;
	}
	
	public void setVisualizado(boolean visualizado) {
		this.visualizado = visualizado;
	}
	
	public Exame getExame() {
		return exame;
	}
	
	public void setExame(Exame exame) {
		this.exame = exame;
	}
}
