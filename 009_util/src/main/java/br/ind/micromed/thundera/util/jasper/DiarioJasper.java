/*
 * Report row bean carrying patient, exam date and observations. RelatorioDiarioUtil passes it as
 * the single record of the Jasper data source.
 */
package br.ind.micromed.thundera.util.jasper;

public class DiarioJasper {

	private String paciente;
	private String dataexame;
	private String observacoes;

	public DiarioJasper() {
	}

	public DiarioJasper(String paciente, String dataexame, String observacoes) {
		this.paciente = paciente;
		this.dataexame = dataexame;

		// Only this constructor caps observations at 1000 characters, so 1200 characters keep the
		// first 1000. The setter stores text as given.
		if (observacoes != null && observacoes.length() > 1000) {
			observacoes = observacoes.substring(0, 1000);
		}

		this.observacoes = observacoes;

	}

	public String getPaciente() {
		return paciente;
	}

	public void setPaciente(String paciente) {
		this.paciente = paciente;
	}

	public String getDataexame() {
		return dataexame;
	}

	public void setDataexame(String dataexame) {
		this.dataexame = dataexame;
	}

	public String getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

}
