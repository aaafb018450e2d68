package br.ind.micromed.thundera.central.gui.api;

/**
 * Panels wire their listeners in events() and apply settings in applyValues().
 */
public interface OperacaoPanel {
	/**
	 * Configura eventos dos componentes
	 */
	void events();

	/**
	 * Aplica configurações
	 */
	void applyValues();
}
