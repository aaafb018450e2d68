/*
 * Start and stop contract for the file watchers that Executores manages.
 */
package br.ind.micromed.nomadx.executores.observer;

public interface ObserverFile {
	
	public void start();
	public void stop();
	
}
