/*
 * Declares start, stop and events hooks for GUI operations.
 */
package br.ind.micromed.nomadx.gui.api;

public interface OperacaoGUI {

	public void start();

	public void stop();

	public void events();

}
