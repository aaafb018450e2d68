package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user of the central, as sent by the server (JSON) and stored in CREDENCIAL. The table's own ID
 * is kept in key; id holds the server's id (ID_SERVER).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "CREDENCIAL")
public class Credencial {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long key;
	
	@DatabaseField(columnName = "ID_SERVER")
	private Long id;
	
	@DatabaseField(columnName = "USUARIO")
	private String usuario = "";
	
	/**
	 * SHA-256 of the password, in hex.
	 */
	@DatabaseField(columnName = "SENHA")
	private String senha = "";
	
	@DatabaseField(columnName = "HABILITADO")
	private boolean habilitado = false;
	
	@DatabaseField(columnName = "PERMISSAO")
	private String permissao = "";
	
	@DatabaseField(columnName = "DEVE_TROCAR_DE_SENHA")
	private Boolean deveTrocarDeSenha = false;
	
	@DatabaseField(columnName = "UTILIZA_SSO")
	private Boolean utilizaSso = false;
	
	@DatabaseField(columnName = "LOGIN_SSO", width = 255)
	private String loginSso;
	
	/**
	 * Not a column: the LOCALIDADE rows saved with this credential.
	 */
	private List<Localidade> localidade;
	
	/**
	 * Not a column: the locality names sent by the server.
	 */
	private List<String> localidades = new ArrayList<String>();
	
	public Long getKey() {
		return key;
	}
	
	public void setKey(Long key) {
		this.key = key;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getUsuario() {
		return usuario;
	}
	
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	
	public String getSenha() {
		return senha;
	}
	
	public void setSenha(String senha) {
		this.senha = senha;
	}
	
	public boolean isHabilitado() {
		return habilitado;
	}
	
	public void setHabilitado(boolean habilitado) {
		this.habilitado = habilitado;
	}
	
	public String getPermissao() {
		return permissao;
	}
	
	public void setPermissao(String permissao) {
		this.permissao = permissao;
	}
	
	public Boolean getDeveTrocarDeSenha() {
		return deveTrocarDeSenha;
	}
	
	public void setDeveTrocarDeSenha(Boolean deveTrocarDeSenha) {
		this.deveTrocarDeSenha = deveTrocarDeSenha;
	}
	
	public Boolean getUtilizaSso() {
		return utilizaSso;
	}
	
	public void setUtilizaSso(Boolean utilizaSso) {
		this.utilizaSso = utilizaSso;
	}
	
	public String getLoginSso() {
		return loginSso;
	}
	
	public void setLoginSso(String loginSso) {
		this.loginSso = loginSso;
	}
	
	public List<Localidade> getLocalidade() {
		return localidade;
	}
	
	public void setLocalidade(List<Localidade> localidade) {
		this.localidade = localidade;
	}
	
	/**
	 * Also filled by the JSON reader through this getter.
	 */
	public List<String> getLocalidades() {
		return localidades;
	}
}
