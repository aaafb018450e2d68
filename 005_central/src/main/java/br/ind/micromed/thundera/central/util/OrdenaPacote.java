/*
 * Sorts exam packages in place by ascending index.
 */
package br.ind.micromed.thundera.central.util;

import br.ind.micromed.thundera.central.model.Pacote;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrdenaPacote {

	private class PacoteComparator implements Comparator<Pacote> {

		@Override
		public int compare(Pacote p1, Pacote p2) {
			// Compares packages by their numeric index, so index 2 sorts before index 10.
			return new Integer(p1.getIndice()).compareTo(new Integer(p2.getIndice()));
		}
	}

	public void ordenaPacotes(Collection<Pacote> pacotes) {
		// The collection must really be a List or the cast throws; the caller's own list is
		// reordered.
		List<Pacote> list = (List<Pacote>) pacotes;
		Collections.sort(list, new PacoteComparator());
	}
}
