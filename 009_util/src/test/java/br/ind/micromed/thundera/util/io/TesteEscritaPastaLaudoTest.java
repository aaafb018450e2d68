/*
 * Tests the report-folder write check: a writable folder passes and is left without REPORT.PDF, a
 * missing folder counts as passing, and a folder occupying REPORT.PDF's name makes it fail.
 */
package br.ind.micromed.thundera.util.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesteEscritaPastaLaudoTest {

	@Test
	void pastaGravavelEPastaAusente(@TempDir File pasta) {
		assertTrue(TesteEscritaPastaLaudo.testWriteFileFolderReport(pasta.getPath()));
		assertFalse(new File(pasta, "REPORT.PDF").exists());
		// missing folders are skipped
		assertTrue(TesteEscritaPastaLaudo.testWriteFileFolderReport(new File(pasta, "ausente").getPath()));
	}

	@Test
	void laudoQueNaoPodeSerGravadoFalha(@TempDir File pasta) {
		// a folder in REPORT.PDF's place cannot be opened for writing
		new File(pasta, "REPORT.PDF").mkdir();

		assertFalse(TesteEscritaPastaLaudo.testWriteFileFolderReport(pasta.getPath()));
	}
}
