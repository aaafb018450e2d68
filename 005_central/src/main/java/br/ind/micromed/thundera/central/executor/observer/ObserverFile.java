/*
 * Start/stop contract that Executores uses to stop every file watcher.
 */
package br.ind.micromed.thundera.central.executor.observer;

public interface ObserverFile {

	public void start();
	public void stop();
	
}
