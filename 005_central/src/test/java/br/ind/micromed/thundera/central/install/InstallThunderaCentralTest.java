/*
 * Checks that InstallThunderaCentral.main packs the jars of the central and five sibling projects,
 * a library jar and the launcher into thundera.zip, and writes version 2.3.4 into
 * ThunderaCentral-LAST.iss and thundera.xml. The test builds its input as empty files under the
 * working folder and PROJECT_ROOT, copies the module's setup folder, runs main once and reads back
 * all three outputs.
 */
package br.ind.micromed.thundera.central.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The packaging main InstallThunderaCentral with this module's project.properties, run in the
 * working folder set by surefire (also PROJECT_ROOT) on made-up jars laid out as the README lays them.
 */
class InstallThunderaCentralTest {

	@Test
	void empacotaJarsDaCentralEGravaVersao() throws Exception {
		File modulo = new File(System.getProperty("basedir", "../.."));
		// PROJECT_ROOT must be set: if it is absent, getenv gives null and new File throws
		// NullPointerException.
		File raiz = new File(System.getenv("PROJECT_ROOT"));
		FileUtils.copyFile(new File(modulo, "src/main/resources/project.properties"), new File("src/main/resources/project.properties"));
		FileUtils.deleteDirectory(new File("target"));
		FileUtils.touch(new File("target/central-2.3.4.jar"));
		FileUtils.touch(new File("target/library/commons-io-2.16.1.jar"));
		Set<String> esperados = new TreeSet<>(List.of("ThunderaCentral.exe", "lib/commons-io-2.16.1.jar"));
		for (String projeto : List.of("009_util", "003_parser", "006_holter", "007_http", "004_central", "005_central")) {
			// the central's own jar as this module's build names it
			String jar = projeto.replaceFirst("^005_", "") + "-2.3.4.jar";
			FileUtils.deleteDirectory(new File(raiz, projeto));
			FileUtils.touch(new File(raiz, projeto + "/target/" + jar));
			esperados.add("lib/" + jar);
		}
		// Created only after the loop, because deleting 005_central there would also remove this
		// folder.
		File setup = new File(raiz, "005_central/target/setup");
		FileUtils.copyDirectory(new File(modulo, "setup"), setup);
		FileUtils.touch(new File(setup, "thundera/ThunderaCentral.exe"));
		// A relative link, so Thundera and thundera reach the same folder; createSymbolicLink
		// fails if the link already exists, which the earlier delete of 005_central rules out.
		Files.createSymbolicLink(new File(setup, "Thundera").toPath(), Paths.get("thundera"));

		InstallThunderaCentral.main(new String[0]);

		assertTrue(FileUtils.readLines(new File(setup, "ThunderaCentral-LAST.iss"), StandardCharsets.ISO_8859_1).contains("#define MyAppVersion \"2.3.4\""));
		String xml = FileUtils.readFileToString(new File(setup, "thundera/thundera.xml"), StandardCharsets.ISO_8859_1);
		assertTrue(xml.contains("<versao>2.3.4</versao>") && xml.contains("<file>lib/central-2.3.4.jar</file>"), xml);
		try (ZipFile zip = new ZipFile(new File(setup, "thundera/thundera.zip"))) {
			// Exact set equality: a missing jar fails the test, and so does any extra entry.
			assertEquals(esperados, zip.stream().map(e -> e.getName()).collect(Collectors.toCollection(TreeSet::new)));
		}
	}
}
