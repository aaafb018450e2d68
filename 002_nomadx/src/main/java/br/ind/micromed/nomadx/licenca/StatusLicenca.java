/*
 * Enumerates license states, each with a user message and a flag telling whether use is enabled;
 * only OK starts enabled.
 */
package br.ind.micromed.nomadx.licenca;

public enum StatusLicenca {

	OK("Ok", true),

	BLOQUEADO("A licença foi bloqueada.", false), 

	PERIODO_NAO_INICIADO("A data atual é menor que a programada pra iniciar a licença.", false), 

	/**
	 * The VENCIDA and VENCENDO messages are format templates with a %d day count and a %s text, so
	 * they must be filled with String.format before display.
	 */
	VENCIDA("Bloqueio de licença em %d dias - %s.", false),

	VENCENDO("Licença expira em %d dias - %s.", false), 

	REVALIDAR("A licença precisa ser revalidada.", false),

	SEM_LICENCA("Licença não disponível.", false), ;

	private String message;
	private Boolean enable;

	private StatusLicenca(String message, Boolean enable) {
		this.message = message;
		this.enable = enable;
	}

	public String getMessage() {
		return message;
	}

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

}
