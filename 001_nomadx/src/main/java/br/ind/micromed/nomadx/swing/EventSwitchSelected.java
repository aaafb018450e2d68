/*
 * Callback that receives a switch's new on/off state when it changes.
 */
package br.ind.micromed.nomadx.swing;

public interface EventSwitchSelected {

	void onSelected(boolean state);
	
}
