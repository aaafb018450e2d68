package br.ind.micromed.thundera.carregamento.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An exam of this central as the web service sees it (JSON lists of exams in analysis and of reports awaiting release).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChecklistCentral {

	private String uuid;
	private int status;
	private String justificativa;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

}
