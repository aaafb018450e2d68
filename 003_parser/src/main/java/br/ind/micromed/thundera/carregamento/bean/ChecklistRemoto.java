/*
 * Carries one exam entry of the web service's JSON. Jackson fills it through the setters and skips
 * any key the class lacks, so extra server fields do not break reading.
 */
package br.ind.micromed.thundera.carregamento.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An exam that the web service offers to this central (JSON list of the available exams).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChecklistRemoto {

	/**
	 * The exam's identifier as the web service sends it; this class checks neither null nor
	 * duplicates.
	 */
	private String uuid;
	private String arquivo;
	/**
	 * The three boolean flags stay false when the JSON omits them, because Jackson only calls
	 * setters for keys that are present.
	 */
	private boolean triangulacao;
	private String paciente;
	private String tipoExame;
	private boolean emergencia;
	private String ponto;
	/**
	 * Kept as the JSON text; no date parsing or format check happens here.
	 */
	private String dataExame;
	private boolean clinicaLocal;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getArquivo() {
		return arquivo;
	}

	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}

	public boolean isTriangulacao() {
		return triangulacao;
	}

	public void setTriangulacao(boolean triangulacao) {
		this.triangulacao = triangulacao;
	}

	public String getPaciente() {
		return paciente;
	}

	public void setPaciente(String paciente) {
		this.paciente = paciente;
	}

	public String getTipoExame() {
		return tipoExame;
	}

	public void setTipoExame(String tipoExame) {
		this.tipoExame = tipoExame;
	}

	public boolean isEmergencia() {
		return emergencia;
	}

	public void setEmergencia(boolean emergencia) {
		this.emergencia = emergencia;
	}

	public String getPonto() {
		return ponto;
	}

	public void setPonto(String ponto) {
		this.ponto = ponto;
	}

	public String getDataExame() {
		return dataExame;
	}

	public void setDataExame(String dataExame) {
		this.dataExame = dataExame;
	}

	public boolean isClinicaLocal() {
		return clinicaLocal;
	}

	public void setClinicaLocal(boolean clinicaLocal) {
		this.clinicaLocal = clinicaLocal;
	}

}
