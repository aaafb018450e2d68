/*
 * Zips two files under chosen entry names, writes the bytes to disk and reads each entry back with
 * extractFile, including a non-text byte.
 */
package br.ind.micromed.thundera.util.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GzipUtilsTest {

	@Test
	void zipFilesLidoDeVoltaComExtractFile(@TempDir File pasta) throws Exception {
		File laudo = new File(pasta, "laudo.pdf");
		File exame = new File(pasta, "exame.xml");
		Files.write(laudo.toPath(), new byte[] { 1, 2, 3, (byte) 0xFF });
		Files.write(exame.toPath(), "<exame/>".getBytes());
		Map<String, File> arquivos = new LinkedHashMap<String, File>();
		// Map keys become entry names, so an entry can sit in a folder, docs/, that does not exist
		// on disk.
		arquivos.put("docs/laudo.pdf", laudo);
		arquivos.put("exame.xml", exame);

		File zip = new File(pasta, "pacote.zip");
		Files.write(zip.toPath(), GzipUtils.zipFiles(arquivos));

		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFF }, GzipUtils.extractFile(zip, "docs/laudo.pdf"));
		assertArrayEquals("<exame/>".getBytes(), GzipUtils.extractFile(zip, "exame.xml"));
		// no such entry: empty; no such zip: null
		assertEquals(0, GzipUtils.extractFile(zip, "laudo.pdf").length);
		assertNull(GzipUtils.extractFile(new File(pasta, "ausente.zip"), "exame.xml"));
	}
}
