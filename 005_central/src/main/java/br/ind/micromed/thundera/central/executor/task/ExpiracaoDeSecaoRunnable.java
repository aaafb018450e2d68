/*
 * Ends the session after the session's expiration time, or 1800000 ms (30 minutes) when that time
 * is zero, by logging out and stopping the GUI.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.session.Session;

public class ExpiracaoDeSecaoRunnable implements Runnable {

	private final long tempoDeExpiracaoPadrao = 1800000;

	@Override
	public void run() {
		try {

			Session session = Session.getInstance();

			long tempoDeExpiracao = session.getTempoDeExpiracao();

			tempoDeExpiracao = (tempoDeExpiracao != 0 ? tempoDeExpiracao : this.tempoDeExpiracaoPadrao);
			
			Thread.sleep(tempoDeExpiracao);

			logout();

		} catch (InterruptedException e) {

			// An interrupted sleep skips the logout and restores the thread's interrupt flag.
			Thread.currentThread().interrupt();
		}
	}

	private static void logout() {

		ThunderaGUI thundera = ThunderaGUI.getInstance();
		thundera.logout();
		thundera.stop();
	}
}
