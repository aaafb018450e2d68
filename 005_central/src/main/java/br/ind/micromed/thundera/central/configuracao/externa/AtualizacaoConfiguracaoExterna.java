/*
 * Common type for the external INI updaters that Aplicacao runs in sequence.
 */
package br.ind.micromed.thundera.central.configuracao.externa;

public interface AtualizacaoConfiguracaoExterna {
	void atualizacao();
}
