/*
 * Stores the remote web service endpoint and optional proxy settings in WEBSERVICE, defaulting to
 * https on port 443 with no proxy. getURL joins protocol, host, port and a caller-supplied path.
 * getURLProxy builds an http proxy URL whose user and password are percent-encoded through
 * codificar.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@DatabaseTable(tableName = "WEBSERVICE")
public class Webservice {

	// #region Atributos
	
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return this.id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	@DatabaseField(columnName = "ENDERECO")
	private String endereco = "servidor.example";
	public String getEndereco() {
		return this.endereco;
	}
	public void setEndereco(String value) {
		this.endereco = value;
	}
	
	@DatabaseField(columnName = "PORTA")
	private int porta = 443;
	public int getPorta() {
		return this.porta;
	}
	public void setPorta(int value) {
		this.porta = value;
	}

	@DatabaseField(columnName = "PROTOCOLO")
	private String protocolo = "https";
	public String getProtocolo() {
		return this.protocolo;
	}
	public void setProtocolo(String value) {
		this.protocolo = value;
	}
	
	@DatabaseField(columnName = "PROXY")
	private boolean usaProxy = false;
	public boolean isUsaProxy() {
		return this.usaProxy;
	}
	public void setUsaProxy(boolean value) {
		this.usaProxy = value;
	}

	@DatabaseField(columnName = "ENDERECO_PROXY")
	private String enderecoProxy = "";
	public String getEnderecoProxy() {
		return this.enderecoProxy;
	}
	public void setEnderecoProxy(String value) {
		this.enderecoProxy = value;
	}
	
	@DatabaseField(columnName = "PORTA_PROXY")
	private int portaProxy = 0;
	public int getPortaProxy() {
		return this.portaProxy;
	}
	public void setPortaProxy(int value) {
		this.portaProxy = value;
	}

	@DatabaseField(columnName = "USUARIO_PROXY")
	private String usuarioProxy = "";
	public String getUsuarioProxy() {
		return this.usuarioProxy;
	}
	public void setUsuarioProxy(String value) {
		this.usuarioProxy = value;
	}
	
	@DatabaseField(columnName = "SENHA_PROXY")
	private String senhaProxy = "";
	public String getSenhaProxy() {
		return this.senhaProxy;
	}
	public void setSenhaProxy(String value) {
		this.senhaProxy = value;
	}
	
	// #endregion Atributos
	
	// #region Métodos
	
	public String getURL(String context) {
		return String.format("%s://%s:%d/%s", 
				this.getProtocolo(),
				this.getEndereco(),
				this.getPorta(),
				context);
	}
	
	public String getURLProxy() {
		// The scheme is always http, independent of protocolo; only the user and password are
		// encoded, and the proxy host is inserted as is.
		return String.format("%s://%s:%s@%s:%d",
				"http",
				codificar(this.getUsuarioProxy()), 
				codificar(this.getSenhaProxy()), 
				this.getEnderecoProxy(), 
				this.getPortaProxy());
	}
	
	private static String codificar(String valor) {
		// Null passes through, and String.format then prints "null" in its place.
		if (valor == null) {
			return null;
		}
		try {
			// URLEncoder turns spaces into '+', so they are replaced with %20 for use in a URL; a
			// literal '+' was already encoded as %2B and is unaffected. For example, "a b@c"
			// becomes "a%20b%40c".
			return URLEncoder.encode(valor, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
	
	// #endregion Métodos
	
}
