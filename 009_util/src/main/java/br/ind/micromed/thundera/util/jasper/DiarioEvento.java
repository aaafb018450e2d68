package br.ind.micromed.thundera.util.jasper;

/**
 * One diary row (data, hora, evento) of the Jasper parameter EVENTOS and of the diary XML.
 */
public class DiarioEvento {

	private String data;
	private String hora;
	private String evento;

	public DiarioEvento() {
	}

	public DiarioEvento(String data, String hora, String evento) {
		this.data = data;
		this.hora = hora;
		this.evento = evento;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}

}
