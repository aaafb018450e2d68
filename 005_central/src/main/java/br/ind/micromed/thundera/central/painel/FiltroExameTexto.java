/*
 * Hides exam panels whose text does not match the search field and brings them back as the search
 * changes. On each key release, PainelExame components that fail the text are removed through the
 * ThunderaGUI singleton and parked in a backup list. Parked panels that match the new text are
 * re-added, and an empty search re-adds them all.
 */
package br.ind.micromed.thundera.central.painel;

import br.ind.micromed.thundera.central.gui.ThunderaGUI;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class FiltroExameTexto {
	/**
	 * Built during field initialisation, before the constructor stores container; the listener
	 * reads container only when a key event arrives.
	 */
	private KeyListener keyListener = createKeyListener();
	private JPanel container;
	private List<PainelExame> backup = new ArrayList<>();

	public FiltroExameTexto(JPanel container) {
		this.container = container;
	}

	private KeyListener createKeyListener() {
		keyListener = new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				String busca = ((JTextField)e.getSource()).getText();
				if (!busca.isEmpty()) {
					// move os que n√£o se enquadram para o backup
					List<PainelExame> paineis = new ArrayList<>();
					int count = container.getComponentCount();
					for (int x = 0; x < count; x ++) {
						if (container.getComponent(x) instanceof PainelExame) {
							PainelExame painel = (PainelExame) container.getComponent(x);
							if (!painel.buscaTextual(busca)) {
								backup.add(painel);
								paineis.add(painel);
							}
						}
					}
					// Removal waits until the scan ends, so deleting components does not shift the
					// indexes the loop above is still reading.
					for (PainelExame painel : paineis) {
						ThunderaGUI.getInstance().delPainel(painel.getKey());
					}
					paineis.clear();
					
					// move os que se enquadram de volta para o painel
					for (PainelExame painel : backup) {
						// Example: after typing "ab", panels failing it sit here; erasing back to
						// "a" re-adds those matching "a" and keeps the rest parked.
						if (painel.buscaTextual(busca)) {
							paineis.add(painel);
							ThunderaGUI.getInstance().addPainel(painel, painel.getKey());
						}
					}
					// Matched panels leave backup after the loop, because removing them inside the
					// for-each over backup would throw ConcurrentModificationException.
					backup.removeAll(paineis);
					paineis.clear();
					return;
				}
				
				// busca vazia: devolve todos os paineis do backup
				for (PainelExame painel : backup) {
					ThunderaGUI.getInstance().addPainel(painel, painel.getKey());
				}
				backup.clear();
			}

			public void keyPressed(KeyEvent e) {
			}
		};
		return keyListener;
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

}
