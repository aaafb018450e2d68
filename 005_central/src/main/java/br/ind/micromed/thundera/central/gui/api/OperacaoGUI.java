package br.ind.micromed.thundera.central.gui.api;

/**
 * Lifecycle shared by the dialogs: events() wires listeners, start() shows, stop() closes.
 */
public interface OperacaoGUI {
	/**
	 * Inicializa componentes realizados
	 */
	void start();

	/**
	 * Fecha todos os componentes da tela
	 */
	void stop();

	/**
	 * Configura eventos dos componentes
	 */
	void events();
}
