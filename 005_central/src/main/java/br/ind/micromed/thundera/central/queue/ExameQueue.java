/*
 * Keeps one process-wide first-in, first-out queue of exams behind a lazily created instance, and
 * every access method locks it. After destroy, the next getInstance call builds a new, empty
 * queue.
 */
package br.ind.micromed.thundera.central.queue;

import br.ind.micromed.thundera.central.model.Exame;

import java.util.LinkedList;
import java.util.Queue;

public class ExameQueue {

	private static ExameQueue queue;
	private final Queue<Exame> fila = new LinkedList<>();

	public static synchronized ExameQueue getInstance() {
		if (queue == null) {
			queue = new ExameQueue();
			queue.fila.clear();
		}

		return queue;
	}

	public synchronized void destroy() {
		synchronized (ExameQueue.class) {
			queue = null;
		}
	}

	public synchronized void add(Exame exame) {
		// Duplicates are judged by Exame.equals, so an exam equal to one still waiting is silently
		// skipped.
		if (!fila.contains(exame)) {
			fila.add(exame);
		}
	}

	public synchronized Exame peek() {
		return fila.peek();
	}

	public synchronized Exame poll() {
		return fila.poll();
	}

	public synchronized long size() {
		return fila.size();
	}

}
