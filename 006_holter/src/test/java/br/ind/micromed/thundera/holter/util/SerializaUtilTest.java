/*
 * Round-trips a PacienteAnonimo record through SerializaUtil. serializa reports success as a
 * boolean, deserializa returns a record with the same bytes, and a missing file yields null.
 */
package br.ind.micromed.thundera.holter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.holter.PacienteAnonimo;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializaUtilTest {

	@Test
	void registroSerializadoVoltaIgual(@TempDir File pasta) {
		TDataEnBinTarjeta dado = new PacienteAnonimo().anonimo().gettDataEnBinTarjeta();
		File arquivo = new File(pasta, "paciente.ser");

		assertTrue(SerializaUtil.serializa(dado, arquivo));
		// a card that cannot be written (here, its folder is gone): the caller is told
		assertFalse(SerializaUtil.serializa(dado, new File(pasta, "ausente/paciente.ser")));

		// The records are compared by their byte arrays, because deserializa returns a separate
		// instance.
		assertArrayEquals(dado.getDados(), SerializaUtil.deserializa(arquivo).getDados());
		assertNull(SerializaUtil.deserializa(new File(pasta, "ausente.ser")));
	}
}
