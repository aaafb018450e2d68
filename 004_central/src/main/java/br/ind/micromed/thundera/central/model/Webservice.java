/*
 * Holds the connection settings for the remote web service, stored in the WEBSERVICE table. It
 * builds the base, update and domain URLs from protocol, address, port and context. The SSL and
 * proxy fields are stored alongside them but play no part in the URL builders.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "WEBSERVICE")
public class Webservice {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "ENDERECO")
	private String endereco = "central-server.example";
	
	/**
	 * The default 443 pairs with the default https protocol; whatever int setPorta receives is
	 * written into the URLs as is.
	 */
	@DatabaseField(columnName = "PORTA")
	private int porta = 443;
	
	@DatabaseField(columnName = "PROTOCOLO")
	private String protocolo = "https";
	
	@DatabaseField(columnName = "CONTEXTO")
	private String contexto = "webservice";
	
	/**
	 * Kept apart from protocolo; the URL methods read only protocolo, so this flag does not change
	 * the scheme they produce.
	 */
	@DatabaseField(columnName = "SSL")
	private boolean usaSSL = false;
	
	@DatabaseField(columnName = "PROXY")
	private boolean usaProxy = false;
	
	@DatabaseField(columnName = "ENDERECO_PROXY")
	private String enderecoProxy = "";
	
	/**
	 * Starts at 0, alongside an empty proxy address, user and password.
	 */
	@DatabaseField(columnName = "PORTA_PROXY")
	private int portaProxy = 0;
	
	@DatabaseField(columnName = "USUARIO_PROXY")
	private String usuarioProxy = "";
	
	@DatabaseField(columnName = "SENHA_PROXY")
	private String senhaProxy = "";
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getEndereco() {
		return endereco;
	}
	
	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}
	
	public int getPorta() {
		return porta;
	}
	
	public void setPorta(int porta) {
		this.porta = porta;
	}
	
	public String getProtocolo() {
		return protocolo;
	}
	
	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}
	
	public String getContexto() {
		return contexto;
	}
	
	public void setContexto(String contexto) {
		this.contexto = contexto;
	}
	
	public boolean isUsaSSL() {
		return usaSSL;
	}
	
	public void setUsaSSL(boolean usaSSL) {
		this.usaSSL = usaSSL;
	}
	
	public boolean isUsaProxy() {
		return usaProxy;
	}
	
	public void setUsaProxy(boolean usaProxy) {
		this.usaProxy = usaProxy;
	}
	
	public String getEnderecoProxy() {
		return enderecoProxy;
	}
	
	public void setEnderecoProxy(String enderecoProxy) {
		this.enderecoProxy = enderecoProxy;
	}
	
	public int getPortaProxy() {
		return portaProxy;
	}
	
	public void setPortaProxy(int portaProxy) {
		this.portaProxy = portaProxy;
	}
	
	public String getUsuarioProxy() {
		return usuarioProxy;
	}
	
	public void setUsuarioProxy(String usuarioProxy) {
		this.usuarioProxy = usuarioProxy;
	}
	
	public String getSenhaProxy() {
		return senhaProxy;
	}
	
	public void setSenhaProxy(String senhaProxy) {
		this.senhaProxy = senhaProxy;
	}
	
	public String getURL() {
		return String.format("%s://%s:%d/%s", getProtocolo(), getEndereco(), getPorta(), getContexto());
	}
	
	public String getURLUpdate() {
		return String.format("%s://%s:%d/%s", getProtocolo(), getEndereco(), getPorta(), getContexto() + "/thundera/api/update/central");
	}
	
	public String getDomainURL() {
		return String.format("%s://%s:%d", getProtocolo(), getEndereco(), getPorta());
	}
}
