package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A past password of a credential, as sent by the server. ID is the server's id, not generated, so
 * it must be set before the row is created.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "CREDENCIAL_SENHAS")
public class CredencialSenha {
	@DatabaseField(id = true, columnName = "ID")
	private Long id;
	
	/**
	 * The credential's server id (Credencial.id).
	 */
	@DatabaseField(columnName = "CREDENCIAL_ID")
	private Long credencialId;
	
	@DatabaseField(columnName = "SENHA")
	private String senha;
	
	@DatabaseField(columnName = "DATA_CRIACAO", dataType = DataType.SQL_DATE)
	private Date dataCriacao;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getCredencialId() {
		return credencialId;
	}
	
	public void setCredencialId(Long credencialId) {
		this.credencialId = credencialId;
	}
	
	public String getSenha() {
		return senha;
	}
	
	public void setSenha(String senha) {
		this.senha = senha;
	}
	
	public Date getDataCriacao() {
		return dataCriacao;
	}
	
	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}
}
