/*
 * Declares events and applyValues hooks that implementing panels provide.
 */
package br.ind.micromed.nomadx.gui.api;

public interface OperacaoPanel {

	public void events();

	public void applyValues();

}
