package br.ind.micromed.thundera.holter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

		SerializaUtil.serializa(dado, arquivo);

		assertArrayEquals(dado.getDados(), SerializaUtil.deserializa(arquivo).getDados());
		assertNull(SerializaUtil.deserializa(new File(pasta, "ausente.ser")));
	}
}
