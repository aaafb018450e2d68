/*
 * Two tests. The first writes recordings into a temporary folder and checks the serial listing and
 * single-file lookup of NSGravadorUtil. The second lays out a project tree in the working folder,
 * runs InstallNomadX.main, and checks the jars left in the lib folder and the version written into
 * the generated setup script.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.instalador.InstallNomadX;
import br.ind.micromed.nomadx.util.NSGravadorUtil;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;

import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ajuda > NS Gravador (recorder serials of the .bin/.binc files of a folder) and the
 * packaging main InstallNomadX, run in the working folder as the README runs it from 001_nomadx.
 */
class AjudaInstalacaoNomadXTest {

	@Test
	void nsGravadorListaOsNumerosDeSerieDosExames(@TempDir File pasta) throws Exception {
		// Recordings with serials 1234 and 2000; the upper-case .BIN extension is listed as well.
		FileUtils.writeByteArrayToFile(new File(pasta, "MARIA.bin"), CartaoExameNomadXTest.gravacao(new byte[1024], 1234, 4));
		FileUtils.writeByteArrayToFile(new File(pasta, "JOAQUIM.BIN"), CartaoExameNomadXTest.gravacao(new byte[1024], 2000, 4));
		// The BINC the card task writes keeps the serial.
		new LibraryHolter().library().BinToBinC(new File(pasta, "JOAQUIM.BIN").getPath(), new File(pasta, "JOSE.BINC").getPath(), new IntByReference());
		// Thirty bytes is too short to hold the serial.
		FileUtils.writeByteArrayToFile(new File(pasta, "CURTO.bin"), new byte[30]);
		// Four files give three entries: JOAQUIM.BIN and JOSE.BINC share serial 2000 and appear
		// once, and the short file shows as 3x--1, its serial being -1.
		assertEquals(List.of("3x--1", "3x-1234", "3x-2000"), List.copyOf(NSGravadorUtil.gravadores(pasta.listFiles())));
		assertEquals(2000, NSGravadorUtil.ns(new File(pasta, "JOSE.BINC")));
		assertEquals(-1, NSGravadorUtil.ns(new File(pasta, "NAO_EXISTE.bin")));
	}

	@Test
	void instaladorEnchePastaLibEGravaVersaoNoIss() throws Exception {
		File trabalho = new File("").getAbsoluteFile();
		// Properties naming the lib folder, the module work folder, the two dependency modules and
		// the setup script, all relative to the working folder.
		FileUtils.write(new File(trabalho, "src/main/resources/project.properties"),
				"nomad.nomadx.lib=instalacao/lib\nnomad.thundera.work=projetos\nnomad.nomadx.work=projetos\n"
						+ "nomad.nomadx.deps=dados, holter\nnomad.nomadx.iss=setup/scripts/NomadX.iss\n", StandardCharsets.ISO_8859_1);
		// The script is copied from basedir (or ../.. when the property is unset) to the path the
		// properties name.
		FileUtils.copyFile(new File(System.getProperty("basedir", "../.."), "setup/scripts/NomadX.iss"), new File(trabalho, "setup/scripts/NomadX.iss"));
		// target is wiped so the only jars there are the ones touched below, each carrying 2.3.4
		// in its name.
		FileUtils.deleteDirectory(new File(trabalho, "target"));
		FileUtils.touch(new File(trabalho, "target/nomadx-2.3.4.jar"));
		FileUtils.touch(new File(trabalho, "target/library/commons-io-2.11.0.jar"));
		FileUtils.touch(new File(trabalho, "projetos/dados/target/nomadx-dados-2.3.4.jar"));
		FileUtils.touch(new File(trabalho, "projetos/holter/target/thundera-holter-2.3.4.jar"));
		// A leftover jar: the three-entry check below shows it removed and the main nomadx jar not
		// copied into lib.
		FileUtils.touch(new File(trabalho, "instalacao/lib/antigo.jar"));

		InstallNomadX.main(new String[0]);

		List<String> lib = Arrays.asList(new File(trabalho, "instalacao/lib").list());
		assertEquals(3, lib.size());
		assertTrue(lib.containsAll(List.of("commons-io-2.11.0.jar", "nomadx-dados-2.3.4.jar", "thundera-holter-2.3.4.jar")));
		List<String> iss = FileUtils.readLines(new File(trabalho, "setup/NomadX-LAST.iss"), StandardCharsets.ISO_8859_1);
		// The generated NomadX-LAST.iss carries the version 2.3.4, and no 0.0.0 definition
		// remains.
		assertTrue(iss.contains("#define MyAppVersion \"2.3.4\""));
		assertFalse(iss.contains("#define MyAppVersion \"0.0.0\""));
	}
}
