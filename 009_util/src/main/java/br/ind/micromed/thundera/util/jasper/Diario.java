/*
 * Mutable bean pairing a free-text observation with a list of DiarioEvento entries, with no
 * validation.
 */
package br.ind.micromed.thundera.util.jasper;

import java.util.List;

public class Diario {

	private String observacao;
	private List<DiarioEvento> eventos;

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public List<DiarioEvento> getEventos() {
		return eventos;
	}

	public void setEventos(List<DiarioEvento> eventos) {
		this.eventos = eventos;
	}

}
