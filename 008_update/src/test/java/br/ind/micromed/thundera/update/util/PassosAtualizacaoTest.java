/*
 * Both tests call the step classes directly: backup works on the process's current directory, so
 * its folders are created there, while the JRE test uses a temporary root.
 */
package br.ind.micromed.thundera.update.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the updater's steps rest on: the backup result (7za's exit code; the folders it leaves
 * out), run on the working folder target/test-work as the updater runs it on ./, and the JRE swap.
 */
class PassosAtualizacaoTest {

	@Test
	void backupDeixaDeForaPastasDaAtualizacaoEFalhaQuando7zaFalha() throws Exception {
		// Each folder is deleted and recreated with one file, so a backup/100.zip left by an
		// earlier run cannot pass the checks.
		for (String nome : new String[] { "bin", "backup", "lib", "download", "updater", "jre0" }) {
			FileUtils.deleteDirectory(new File(nome));
			FileUtils.writeStringToFile(new File(nome, "a.txt"), nome, StandardCharsets.UTF_8);
		}
		File zip = new File(System.getProperty("basedir", "."), "../stubs/launchers/bin/7za.exe");
		// basedir, when Maven sets it, anchors the relative path to the module folder.
		FileUtils.copyFile(zip, new File("bin/7za.exe"));
		new File("bin/7za.exe").setExecutable(true);

		assertTrue(new ConsoleCommand().backup("100"));
		try (ZipFile backup = new ZipFile("backup/100.zip")) {
			List<String> nomes = backup.stream().map(e -> e.getName()).collect(Collectors.toList());
			assertTrue(nomes.contains("lib/a.txt") && nomes.contains("bin/7za.exe"), nomes::toString);
			assertTrue(nomes.stream().noneMatch(n -> n.matches("(download|backup|updater|jre0)(/.*)?")), nomes::toString);
		}

		// Replacing 7za.exe with a script that exits with 2 makes backup return false; no
		// backup/100.zip remains afterwards, not even the one the first call wrote.
		FileUtils.writeStringToFile(new File("bin/7za.exe"), "#!/bin/sh\nexit 2\n", StandardCharsets.UTF_8);
		assertFalse(new ConsoleCommand().backup("100"));
		assertFalse(new File("backup/100.zip").exists());
	}

	@Test
	void jreNovaSoSubstituiQuandoAsDuasExistem(@TempDir File raiz) throws Exception {
		FileUtils.writeStringToFile(new File(raiz, "jre/bin/javaw.exe"), "velho", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(raiz, "jre0/bin/javaw.exe"), "novo", StandardCharsets.UTF_8);
		// Both folders present: jre ends up holding jre0's contents and jre0 is removed.
		new VerificaJre().verificacao(raiz);
		assertEquals("novo", FileUtils.readFileToString(new File(raiz, "jre/bin/javaw.exe"), StandardCharsets.UTF_8));
		assertFalse(new File(raiz, "jre0").exists());

		// without the current JRE the new one stays where it is
		FileUtils.moveDirectory(new File(raiz, "jre"), new File(raiz, "jre0"));
		new VerificaJre().verificacao(raiz);
		assertTrue(new File(raiz, "jre0/bin/javaw.exe").exists());
		assertFalse(new File(raiz, "jre").exists());
	}
}
