/*
 * Lists the states an exam can be in. Each state carries a background color, a contrasting text
 * color and a Portuguese display label, and the getters hand these to whatever code renders an
 * exam's status.
 */
package br.ind.micromed.nomadx.enums;

import java.awt.Color;

public enum StatusExame {

	A_FAZER(new Color(255, 190, 203), Color.BLACK,		"A fazer"),
	EM_ANDAMENTO(new Color(218, 141, 66), Color.WHITE,	"Em andamento"),
	AGUARDANDO_ASSOCIACAO(new Color(218, 216, 66), Color.BLACK,"Aguardando Associação"),
	REALIZADO(new Color(136, 214, 102), Color.BLACK,	"Exame Realizado"),
	LAUDADO(new Color(61, 133, 198), Color.WHITE,		"Laudo Realizado"),
	/**
	 * ENVIADO_PACS and ENVIADO_TELEMEDICINA share the same colors and differ only by label.
	 */
	ENVIADO_PACS(new Color(70, 70, 70), Color.WHITE,	"Enviado para o PACS"),
	ENVIADO_TELEMEDICINA(new Color(70, 70, 70), Color.WHITE,	"Enviado para Telemedicina"),
	ERRO_ENVIO(new Color(220, 20, 60), Color.WHITE,     "Erro ao enviar exame");	

	private Color background;
	private Color foreground;
	private String label;

	private StatusExame(Color background, Color foreground, String label) {
		this.background = background;
		this.foreground = foreground;
		this.label = label;
	}

	public Color getBackground() {
		return background;
	}

	public Color getForeground() {
		return foreground;
	}

	public String getLabel() {
		return label;
	}

}
