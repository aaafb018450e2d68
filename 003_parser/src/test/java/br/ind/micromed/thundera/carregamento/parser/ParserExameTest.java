/*
 * Tests the Wincardio, Hyperview and integration ZIP exam parsers by writing sample files into a
 * temporary folder and checking the map each extrair call returns. The samples are classpath
 * resources, sometimes changed by string replacement to reach other branches. Helpers write the
 * text to disk or pack it into an archive with GzipUtils.zipFiles. The JVM default time zone is
 * set to UTC for the whole class and restored at the end. Unusable input must give null, not an
 * exception, and destroy must make the next getInstance return a new object.
 */
package br.ind.micromed.thundera.carregamento.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.ind.micromed.thundera.util.zip.GzipUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserExameTest {

	/**
	 * Default zone from before these tests, kept so that restauraZona can give later test classes
	 * the JVM setting they expect.
	 */
	private static TimeZone zonaOriginal;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; every file the helpers write
	 * goes here.
	 */
	@TempDir
	File pasta;

	// Hyperview dates carry their zone and are shown in the JVM's zone; pin it so the expected text holds.
	@BeforeAll
	static void fixaZona() {
		zonaOriginal = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@AfterAll
	static void restauraZona() {
		TimeZone.setDefault(zonaOriginal);
	}

	@Test
	void wincardioDevolveCamposDoExameEcg() throws Exception {
		ParserExame parser = ParserExameWincardio.getInstance();
		File wxml = arquivo("PAC01#e.wxml", recurso("wincardio.WXML"));
		// The arguments are the file, the urgent flag, the packet size and the status. The asserts
		// below expect the size and the status to come back unchanged.
		Map<String, Object> m = parser.extrair(wxml, true, 512L, "NOVO");

		assertEquals("ECG", m.get(ParserExame.EXAME_TIPO));
		assertEquals("Wincardio", m.get(ParserExame.EXAME_EQUIPAMENTO));
		// Here the flag is true and the name also carries #e. The Hyperview test gets urgent true
		// even though false is passed.
		assertEquals(true, m.get(ParserExame.EXAME_URGENTE));
		assertEquals("WXML", m.get(ParserExame.EXAME_EXTENSAO));
		assertEquals("PAC01#e.wxml", m.get(ParserExame.EXAME_ARQUIVO));
		// The original size is the file's length on disk, while the packet size is the 512 passed
		// in.
		assertEquals(wxml.length(), m.get(ParserExame.EXAME_TAMANHOORIGINAL));
		assertEquals(512L, m.get(ParserExame.EXAME_TAMANHOPACOTE));
		assertEquals("NOVO", m.get(ParserExame.EXAME_STATUS));
		assertEquals("Maria Souza", m.get(ParserExame.EXAME_PACIENTE));
		assertEquals("Feminino", m.get(ParserExame.EXAME_SEXO));
		// Wincardio gives an empty string here, while the ZIP parser's RG is expected to be null,
		// so readers of the map must handle both.
		assertEquals("", m.get(ParserExame.EXAME_CPF));
		assertEquals("12.345.678", m.get(ParserExame.EXAME_RG));
		assertEquals("05/03/1970", m.get(ParserExame.EXAME_DATA_NASCIMENTO));
		assertEquals("10/04/2024 09:15", m.get(ParserExame.EXAME_DATA));
		assertEquals("Unimed", m.get(ParserExame.EXAME_CONVENIO));
		// Wincardio gives the exam number as text and Hyperview as an Integer (1234). assertEquals
		// compares the type too.
		assertEquals("77", m.get(ParserExame.EXAME_NUMEROEXAME));
		assertEquals("Linha USB", m.get(ParserExame.EXAME_ELETROCARDIOGRAFO));
		assertEquals("Dr. Silva", m.get(ParserExame.EXAME_MEDICO));

		// After destroy, getInstance must build a new parser instead of returning the old one.
		parser.destroy();
		assertNotSame(parser, ParserExameWincardio.getInstance());
	}

	@Test
	void wincardioIdentificaEletrocardiografoESexo() throws Exception {
		// Changing the sex tag from F to M lets the same sample check the Masculino mapping.
		String xml = recurso("wincardio.WXML").replace("<Sexo>F", "<Sexo>M");
		// Changing 600Hz to 250Hz moves the detected electrocardiograph from Linha USB to Linha
		// Serial.
		Map<String, Object> serial = ParserExameWincardio.getInstance().extrair(
				arquivo("a.WXML", xml.replace("600Hz", "250Hz")), false, 0, null);
		// Changing 10/1mV to 400/1mV gives Linha Air instead.
		Map<String, Object> air = ParserExameWincardio.getInstance().extrair(
				arquivo("b.WXML", xml.replace("10/1mV", "400/1mV")), false, 0, null);

		assertEquals("Linha Serial", serial.get(ParserExame.EXAME_ELETROCARDIOGRAFO));
		assertEquals("Masculino", serial.get(ParserExame.EXAME_SEXO));
		// False here, because the flag is false and the name a.WXML has no #e.
		assertEquals(false, serial.get(ParserExame.EXAME_URGENTE));
		assertEquals("Linha Air", air.get(ParserExame.EXAME_ELETROCARDIOGRAFO));
	}

	@Test
	void hyperviewDevolveCamposDoExameMapa() throws Exception {
		ParserExame parser = ParserExameHyperview.getInstance();
		// The urgent flag passed is false, yet urgent true is expected below. The name
		// MAPA#E.HMXML is the other input that could set it.
		Map<String, Object> m = parser.extrair(arquivo("MAPA#E.HMXML", recurso("hyperview.HMXML")), false, 0, "NOVO");

		assertEquals("MAPA", m.get(ParserExame.EXAME_TIPO));
		assertEquals("Hyperview", m.get(ParserExame.EXAME_EQUIPAMENTO));
		assertEquals(true, m.get(ParserExame.EXAME_URGENTE));
		assertEquals("HMXML", m.get(ParserExame.EXAME_EXTENSAO));
		assertEquals("Joao Lima", m.get(ParserExame.EXAME_PACIENTE));
		assertEquals("Masculino", m.get(ParserExame.EXAME_SEXO));
		assertEquals("123.456.789-00", m.get(ParserExame.EXAME_CPF));
		assertEquals("", m.get(ParserExame.EXAME_RG));
		assertEquals("15/07/1980", m.get(ParserExame.EXAME_DATA_NASCIMENTO));
		assertEquals("Dra. Costa", m.get(ParserExame.EXAME_MEDICO));
		assertEquals("Particular", m.get(ParserExame.EXAME_CONVENIO));
		// This expected text holds only because fixaZona sets the default zone to UTC.
		assertEquals("10/04/2024 08:30", m.get(ParserExame.EXAME_DATA));
		assertEquals(1234, m.get(ParserExame.EXAME_NUMEROEXAME));
		assertEquals("24h", m.get(ParserExame.EXAME_PROTOCOLO));
		assertEquals("P-9", m.get(ParserExame.EXAME_PRONTUARIO));

		parser.destroy();
		assertNotSame(parser, ParserExameHyperview.getInstance());
	}

	@Test
	void integracaoZipDevolveCamposDoExameXml() throws Exception {
		ParserExame parser = ParserExameIntegracaoZip.getInstance();
		// The XML is stored under the entry name exame.xml. The null cases show that an archive
		// with only another entry name gives null.
		File zip = zip("PACOTE.ZIP", "exame.xml", recurso("exame.xml"));
		Map<String, Object> m = parser.extrair(zip, true, 2048L, "NOVO");

		// The extension reported is ERG, not the ZIP of the archive name.
		assertEquals("INTEGRAÇÃO", m.get(ParserExame.EXAME_TIPO));
		assertEquals(true, m.get(ParserExame.EXAME_URGENTE));
		assertEquals("Ergometria", m.get(ParserExame.EXAME_EQUIPAMENTO));
		assertEquals("ERG", m.get(ParserExame.EXAME_EXTENSAO));
		assertEquals("PACOTE.ZIP", m.get(ParserExame.EXAME_ARQUIVO));
		assertEquals(zip.length(), m.get(ParserExame.EXAME_TAMANHOORIGINAL));
		assertEquals("Ana Reis", m.get(ParserExame.EXAME_PACIENTE));
		assertEquals("Feminino", m.get(ParserExame.EXAME_SEXO));
		assertEquals("111.222.333-44", m.get(ParserExame.EXAME_CPF));
		// Null rather than empty when absent, unlike Wincardio's empty CPF.
		assertNull(m.get(ParserExame.EXAME_RG));
		assertEquals("01/02/1990", m.get(ParserExame.EXAME_DATA_NASCIMENTO));
		assertEquals("Dr. Prado", m.get(ParserExame.EXAME_MEDICO));
		assertEquals("SUS", m.get(ParserExame.EXAME_CONVENIO));
		assertEquals("10/04/2024 14:05", m.get(ParserExame.EXAME_DATA));

		parser.destroy();
		assertNotSame(parser, ParserExameIntegracaoZip.getInstance());
	}

	@Test
	void arquivoInutilizavelDaNull() throws Exception {
		// Text that is not XML gives null instead of throwing.
		assertNull(ParserExameWincardio.getInstance().extrair(arquivo("x.WXML", "não é xml"), false, 0, null));
		// Well-formed XML with only an empty Exame element also gives null.
		assertNull(ParserExameWincardio.getInstance().extrair(
				arquivo("y.WXML", "<Wincardio><Exame/></Wincardio>"), false, 0, null));
		// a file without Medicos: the patient alone is not an exam
		assertNull(ParserExameWincardio.getInstance().extrair(
				arquivo("w.WXML", recurso("wincardio.WXML").replaceAll("<Medicos>.*</Medicos>", "")), false, 0, null));
		// A Hyperview file with only an id gives null.
		assertNull(ParserExameHyperview.getInstance().extrair(
				arquivo("z.HMXML", "<exame><id>1</id></exame>"), false, 0, null));
		// An archive whose only entry is not named exame.xml gives null.
		assertNull(ParserExameIntegracaoZip.getInstance().extrair(
				zip("sem.zip", "outro.xml", recurso("exame.xml")), false, 0, null));
		// A date as dd/MM/yyyy instead of yyyy-MM-dd HH:mm:ss makes the whole result null, not
		// just the date field.
		assertNull(ParserExameIntegracaoZip.getInstance().extrair(
				zip("data.zip", "exame.xml", recurso("exame.xml").replace("2024-04-10 14:05:00", "10/04/2024")), false, 0, null));
	}

	/**
	 * Reads a resource from the classpath root as UTF-8. If the resource is missing,
	 * getResourceAsStream returns null and readAllBytes throws NullPointerException.
	 */
	private String recurso(String nome) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/" + nome)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes the text as UTF-8 under the given name in the temporary folder and replaces any file
	 * with that name.
	 */
	private File arquivo(String nome, String texto) throws Exception {
		File f = new File(pasta, nome);
		Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Writes the XML to nome plus .xml, packs that file under the entry name, then writes the
	 * archive bytes as nome. For example, PACOTE.ZIP leaves both PACOTE.ZIP.xml and PACOTE.ZIP in
	 * the folder.
	 */
	private File zip(String nome, String entrada, String xml) throws Exception {
		byte[] bytes = GzipUtils.zipFiles(Collections.singletonMap(entrada, arquivo(nome + ".xml", xml)));
		File f = new File(pasta, nome);
		Files.write(f.toPath(), bytes);
		return f;
	}
}
