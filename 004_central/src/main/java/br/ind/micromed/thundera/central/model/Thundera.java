package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The one row identifying this central to the server. nome and uuid start empty, which marks a
 * central not yet identified.
 */
@DatabaseTable(tableName = "THUNDERA")
public class Thundera {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "NOME")
	private String nome = "";
	
	@DatabaseField(columnName = "UUID")
	private String uuid = "";
	
	@DatabaseField(columnName = "HABILITADO")
	private boolean habilitado = false;
	
	@DatabaseField(columnName = "THUNDERA_FULL")
	private boolean thunderaFull = false;
	
	/**
	 * 1 once contact and address were saved on the server. A byte (TINYINT), as the migration adds
	 * it; read and written only by ThunderaRepositorio's own SQL.
	 */
	@DatabaseField(columnName = "UPDATE_CONTATO")
	private byte updateContato = 0;
	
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
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public boolean isHabilitado() {
		return habilitado;
	}
	
	public void setHabilitado(boolean habilitado) {
		this.habilitado = habilitado;
	}
	
	public boolean isThunderaFull() {
		return thunderaFull;
	}
	
	public void setThunderaFull(boolean thunderaFull) {
		this.thunderaFull = thunderaFull;
	}
}
