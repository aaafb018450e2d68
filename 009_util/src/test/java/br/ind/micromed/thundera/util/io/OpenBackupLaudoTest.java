package br.ind.micromed.thundera.util.io;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenBackupLaudoTest {

	// With a screen the chooser would wait for a user; headless it fails after the folder step and is logged.
	@Test
	void criaPastaDoBackupSemTela(@TempDir File pasta) {
		assumeTrue(GraphicsEnvironment.isHeadless());
		File backup = new File(pasta, "Backup/Laudos");

		new OpenBackupLaudo().open(backup.getPath(), "Laudos PDF");

		assertTrue(backup.isDirectory());
	}
}
