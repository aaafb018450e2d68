/*
 * Maps one row of CREDENCIAL through ORMLite: a generated ID, the user name, the stored password
 * digest and two permission flags.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for CREDENCIAL. SENHA holds the SHA-256 hex digest of the password.
 */
@DatabaseTable(tableName = "CREDENCIAL")
public class Credencial {

	//region Atributos

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return this.id;
	}
	public void setId(Long value) {
		this.id = value;
	}

	@DatabaseField(columnName = "USUARIO")
	private String usuario;
	public String getUsuario() {
		return this.usuario;
	}
	public void setUsuario(String value) {
		this.usuario = value;
	}

	/**
	 * setSenha stores the string as given, so the password must be hashed before it is set.
	 */
	@DatabaseField(columnName = "SENHA")
	private String senha;
	public String getSenha() {
		return this.senha;
	}
	public void setSenha(String value) {
		this.senha = value;
	}

	/**
	 * Both flags start false, so a credential built in code has neither right until a setter turns
	 * it on.
	 */
	@DatabaseField(columnName = "ADMINISTRADOR")
	private boolean administrador = false;
	public boolean isAdministrador() {
		return this.administrador;
	}
	public void setAdministrador(boolean value) {
		this.administrador = value;
	}

	@DatabaseField(columnName = "PODE_REMOVER")
	private boolean podeRemover = false;
	public boolean isPodeRemover() {
		return this.podeRemover;
	}
	public void setPodeRemover(boolean value) {
		this.podeRemover = value;
	}

	//endregion Atributos

}
