package br.ind.micromed.thundera.http.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Messages of a web service answer (JSON properties msgErro and msgSucesso).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThunderaWebResponse {

	private String msgErro;
	private String msgSucesso;

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	public String getMsgSucesso() {
		return msgSucesso;
	}

	public void setMsgSucesso(String msgSucesso) {
		this.msgSucesso = msgSucesso;
	}

}
