/*
 * Runs the whole update end to end: the test lays out an installation in a temporary folder,
 * starts UpdateRemotoGUI's main in another JVM working in that folder, requires exit code 0, then
 * checks the backup zip, the JRE swap, the manifest's insert, change and delete, the cleanup of
 * download/ and the relaunch.
 */
package br.ind.micromed.thundera.update.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UpdateRemotoGUI run by hand in a folder laid out like the installed programs, with an unpacked
 * update in download/. It runs in a child JVM on $DISPLAY or on an Xvfb the test starts (skipped with
 * neither); the ./ThunderaRemoto.exe it relaunches here only leaves a mark.
 */
class UpdateRemotoGUITest {

	@TempDir
	File pasta;

	@Test
	void fazBackupTrocaJreAplicaManifestoLimpaDownloadEReiniciaRemoto() throws Exception {
		escreve("lib/remoto-100.jar", "100");
		escreve("lib/antigo.jar", "x");
		escreve("jre/bin/javaw.exe", "velho");
		escreve("jre0/bin/javaw.exe", "novo");
		// Manifest for version 101, so its files are read from download/101; the change replaces
		// lib files matching ^remoto- with remoto-101.jar, and the delete removes lib files
		// matching ^antigo.
		escreve("download/thundera.xml", "<update><versao>101</versao>"
				+ "<inserts><insert><file>lib/novo.jar</file><path>lib</path></insert></inserts>"
				+ "<changes><change><file>lib/remoto-101.jar</file><path>lib</path><regex>^remoto-</regex></change></changes>"
				+ "<deletes><delete><path>lib</path><regex>^antigo</regex></delete></deletes></update>");
		escreve("download/101/lib/remoto-101.jar", "101");
		escreve("download/101/lib/novo.jar", "n");
		// Neither file is named in the manifest: afterwards the .zip.001 file must be gone while
		// data.dat must remain.
		escreve("download/thundera.zip.001", "z");
		escreve("download/data.dat", "d");
		// The script only writes its arguments to a file named reiniciado, which is how the
		// relaunch is detected at the end.
		escreve("ThunderaRemoto.exe", "#!/bin/sh\necho \"$@\" > reiniciado\n");
		FileUtils.copyFile(new File(System.getProperty("basedir", "."), "../stubs/launchers/bin/7za.exe"), new File(pasta, "bin/7za.exe"));
		new File(pasta, "bin/7za.exe").setExecutable(true);
		new File(pasta, "ThunderaRemoto.exe").setExecutable(true);

		String display = System.getenv("DISPLAY");
		Process xvfb = null;
		if (display == null || display.isEmpty()) {
			assumeTrue(new File("/usr/bin/Xvfb").canExecute(), "sem tela e sem Xvfb");
			// -displayfd 1 makes Xvfb choose a free display and print its number on standard
			// output, which the next line reads and prefixes with a colon.
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24").redirectError(Redirect.DISCARD).start();
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		try {
			ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
					UpdateRemotoGUI.class.getName(), "100");
			// Working in pasta makes each relative path the updater uses resolve inside the
			// temporary folder.
			java.directory(pasta).redirectErrorStream(true).redirectOutput(new File(pasta, "update.log")).environment().put("DISPLAY", display);
			Process update = java.start();
			// After 90 seconds the child is killed, so exitValue then reports a nonzero code and
			// the assertion fails with the log as its message.
			if (!update.waitFor(90, TimeUnit.SECONDS)) update.destroyForcibly().waitFor();
			assertEquals(0, update.exitValue(), () -> le("update.log"));
		} finally {
			if (xvfb != null) xvfb.destroy();
		}

		try (ZipFile backup = new ZipFile(new File(pasta, "backup/100.zip"))) {
			List<String> nomes = backup.stream().map(e -> e.getName()).collect(Collectors.toList());
			assertTrue(nomes.contains("lib/remoto-100.jar"), nomes::toString);
			assertTrue(nomes.stream().noneMatch(n -> n.matches("(download|backup|updater|jre0)(/.*)?")), nomes::toString);
		}
		assertEquals("novo", le("jre/bin/javaw.exe"));
		assertFalse(new File(pasta, "jre0").exists());
		assertEquals("101", le("lib/remoto-101.jar"));
		assertEquals("n", le("lib/novo.jar"));
		assertFalse(new File(pasta, "lib/remoto-100.jar").exists());
		assertFalse(new File(pasta, "lib/antigo.jar").exists());
		assertTrue(new File(pasta, "download/data.dat").exists());
		assertFalse(new File(pasta, "download/thundera.xml").exists());
		assertFalse(new File(pasta, "download/thundera.zip.001").exists());
		assertTrue(new File(pasta, "reiniciado").exists());
	}

	private void escreve(String caminho, String texto) throws Exception {
		FileUtils.writeStringToFile(new File(pasta, caminho), texto, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the exception text instead of throwing, so it can serve inside assertion message
	 * lambdas, and a missing file makes the equality check fail showing the reason.
	 */
	private String le(String caminho) {
		try {
			return FileUtils.readFileToString(new File(pasta, caminho), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return ex.toString();
		}
	}
}
