/*
 * Checks that patient fields set through TDataEnBinTarjetaUnsigned land in the byte record of the
 * TDataEnBinTarjeta it wraps. A second wrapper over the same record reads them back, and the raw
 * bytes show little-endian integers and length-prefixed text. Over-long text is cut, null clears a
 * field, and PacienteAnonimo fills default values.
 */
package br.ind.micromed.thundera.holter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class TDataEnBinTarjetaUnsignedTest {

	@Test
	void camposDoPacienteEscritosELidosNoRegistro() {
		TDataEnBinTarjeta cartao = new TDataEnBinTarjeta();
		TDataEnBinTarjetaUnsigned pin = new TDataEnBinTarjetaUnsigned(cartao);
		pin.setREDNombre_Paciente("José");
		pin.setREDApellido_Paciente("Silva");
		pin.setREDDocumento("000.000.000-00");
		pin.setREDAnio_Nacimiento((short) 1985);
		pin.setREDMarcapaso_Tipo((short) 200);
		// 3000000000 is above the int maximum 2147483647, yet it fills only the four bytes 8 to
		// 11, so the getter must read them unsigned into a long.
		pin.setREDIDPaciente(3000000000L);

		TDataEnBinTarjetaUnsigned lido = new TDataEnBinTarjetaUnsigned(cartao);
		assertEquals("José", lido.getREDNombre_Paciente());
		assertEquals("Silva", lido.getREDApellido_Paciente());
		assertEquals("000.000.000-00", lido.getREDDocumento());
		assertEquals(1985, lido.getREDAnio_Nacimiento());
		assertEquals(200, lido.getREDMarcapaso_Tipo());
		assertEquals(3000000000L, lido.getREDIDPaciente());

		byte[] dados = cartao.getDados();
		// 3000000000 = 0xB2D05E00, little-endian at offset 8
		assertArrayEquals(new byte[] { 0x00, 0x5E, (byte) 0xD0, (byte) 0xB2 }, new byte[] { dados[8], dados[9], dados[10], dados[11] });
		// text: length byte, then Cp1252 (é = 0xE9)
		assertEquals(4, dados[12]);
		// The text begins right after the length byte at 12, so J, o, s and é take bytes 13 to 16.
		assertEquals((byte) 0xE9, dados[16]);
	}

	@Test
	void textoLongoCortadoNoCampoENuloLimpa() {
		TDataEnBinTarjeta cartao = new TDataEnBinTarjeta();
		TDataEnBinTarjetaUnsigned pin = new TDataEnBinTarjetaUnsigned(cartao);
		pin.setREDApellido_Paciente("Silva");
		String longo = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghij";
		pin.setREDNombre_Paciente(longo);

		// The 46-character value keeps only its first 39 characters, and the surname set earlier
		// still reads Silva, so the cut does not spill into the next field.
		assertEquals(longo.substring(0, 39), pin.getREDNombre_Paciente());
		assertEquals("Silva", pin.getREDApellido_Paciente());

		pin.setREDNombre_Paciente(null);
		assertEquals("", pin.getREDNombre_Paciente());
	}

	@Test
	void pacienteAnonimoPreencheRegistro() {
		TDataEnBinTarjetaUnsigned pin = new PacienteAnonimo().anonimo();

		assertEquals("Anonymous", pin.getREDNombre_Paciente());
		assertEquals(1970, pin.getREDAnio_Nacimiento());
		assertEquals(1, pin.getREDSexo());
		assertEquals(73000L, pin.getREDPeso_Gramos());
		assertEquals(178, pin.getREDAltura_cm());
		assertEquals("000.000.000-00", pin.getREDDocumento());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), pin.getREDAnio_Inicio());
	}
}
