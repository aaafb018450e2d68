/*
 * Defines the fixed set of exam states, each pairing a Portuguese display label with an AWT
 * colour. The constructor stores both values, and frase() and cor() return them unchanged, so
 * callers show a status by its label and paint it with its colour.
 */
package br.ind.micromed.thundera.central.enums;

import java.awt.Color;

public enum StatusExame {

    DISPONIVEL_INTERPRETACAO("Disponível p/ Interpretação", new Color(0x05, 0x82, 0x80)),
    LAUDO_ENVIADO("Laudo Enviado", new Color(0x5a, 0x5a, 0x5a)),
    RECEBENDO_EXAME("Recebendo Exame", new Color(0x73, 0x71, 0x49)),
    EXAME_EM_ANALISE("Exame em Análise", new Color(0x28, 0x8b, 0x81)),
    SOLICITANDO_ENVIO("Solicitando Envio", new Color(0xb7, 0x24, 0x23)),
    EXAME_PARA_BAIXAR("Exame p/ Baixar", new Color(0x9b, 0x8e, 0x5f)),
    AGUARDANDO_ENVIO_LAUDO("Aguardando envio Laudo", new Color(0x3a, 0x58, 0x30)),
    AGUARDANDO_REENVIO("Aguardando Reenvio", new Color(0x85, 0x29, 0x21)),
    DISPONIBILIZANDO_EXAME("Disponibilizando Exame", new Color(0xbb, 0xb6, 0x7f)),
    ENVIANDO_LAUDO("Enviando Laudo", new Color(0x6d, 0x85, 0x4f)),
    /**
     * The label ends with a trailing space, so any code that matches a status by its label text
     * must include that space.
     */
    ECG_EMERGENCIA("ECG Emergência ", new Color(0xda, 0x54, 0x03)),
    EXAME_REDISPONIBILIZADO("Exame redisponibilizado para outra Central", new Color(220, 245, 0)),
    EXAME_TRIANGULACAO("Exame em Triangulação", new Color(153, 25, 196)),
    LAUDO_AGUARDANDO_LIBERACAO("Laudo Aguardando Liberação", new Color(71, 66, 221)),
    /**
     * Uses the same RGB values as LAUDO_AGUARDANDO_LIBERACAO, so these two states can be told
     * apart by label but not by colour.
     */
    REFAZER_LAUDO("Refazer Laudo", new Color(71, 66, 221)),
    ERRO("Erro", new Color(220, 20, 60));

	private String frase;
	private Color cor;

	private StatusExame(String frase, Color cor) {
		this.frase = frase;
		this.cor = cor;
	}

	public String frase() {
		return frase;
	}

	public Color cor() {
		return cor;
	}
}
