/*
 * Maps one row of CONFIGURACAO_POLITICA_SENHAS through ORMLite: a password type with expiry and
 * repetition values, tied to a service id and a permission.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CONFIGURACAO_POLITICA_SENHAS")
public class ConfiguracaoPoliticaSenhas {
	/**
	 * A plain column, not generatedId, so the stored value is whatever the caller set, null by
	 * default.
	 */
	@DatabaseField(columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "SERVICO_ID")
	private Long servicoId;
	
	@DatabaseField(columnName = "PERMISSAO")
	private String permissao;
	
	@DatabaseField(columnName = "TIPO_SENHA")
	private String tipoSenha;
	
	@DatabaseField(columnName = "EXPIRACAO_EM")
	private Integer expiracaoEm;
	
	@DatabaseField(columnName = "REPETICAO")
	private Integer repeticao;
	
	/**
	 * Fills only the password settings; id, servicoId and permissao stay null until their setters
	 * are called.
	 */
	public ConfiguracaoPoliticaSenhas(String tipoSenha, Integer expiracaoEm, Integer repeticao) {
		this.tipoSenha = tipoSenha;
		this.expiracaoEm = expiracaoEm;
		this.repeticao = repeticao;
	}
	
	/**
	 * ORMLite builds objects through a no-argument constructor when it reads rows, then fills the
	 * fields from the columns.
	 */
	public ConfiguracaoPoliticaSenhas() {
		//Default constructor
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getServicoId() {
		return servicoId;
	}
	
	public void setServicoId(Long servicoId) {
		this.servicoId = servicoId;
	}
	
	public String getPermissao() {
		return permissao;
	}
	
	public void setPermissao(String permissao) {
		this.permissao = permissao;
	}
	
	public Integer getExpiracaoEm() {
		return expiracaoEm;
	}
	
	public void setExpiracaoEm(Integer expiracaoEm) {
		this.expiracaoEm = expiracaoEm;
	}
	
	public Integer getRepeticao() {
		return repeticao;
	}
	
	public void setRepeticao(Integer repeticao) {
		this.repeticao = repeticao;
	}
	
	public String getTipoSenha() {
		return tipoSenha;
	}
	
	public void setTipoSenha(String tipoSenha) {
		this.tipoSenha = tipoSenha;
	}
}
