/*
 * Runs the program's update task against the web service stub in headless mode and follows one
 * update through three runs. The TempDir holds the served data: seed.json, nomadx.xml announcing
 * version 101 in two parts, updater.zip, and at first only half of the program zip. With the build
 * already at 101 nothing is downloaded. At 100 the task unpacks the updater but stops for the
 * missing part, and once the second half is served the same task completes the download. The
 * finally block restores the build, shuts H2 down and removes the folders the task created, so
 * later tests start clean.
 */
package br.ind.micromed.nomadx.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import br.ind.micromed.nomadx.Aplicacao;
import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.ddl.SchemeExport;
import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.updatedb.UpdateDB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.webservice.WebserviceStub;

/**
 * The recorder program's update task against the web service stand-in, in the working folder
 * target/test-work (headless, so the notice cannot open and the task stops before it starts the
 * updater). The program zip comes in two parts and carries a JRE.
 */
class UpdateNomadXRunnableTest {

	/**
	 * The folder the stub serves from, created and removed by JUnit.
	 */
	@TempDir
	File dados;

	@Test
	void nadaComBuildAtualBaixaEDescompactaAtualizacaoETentaDeNovoDepoisDeFalha() throws Exception {
		// on a display the notice would open and, 2 minutes later, the updater would start
		System.setProperty("java.awt.headless", "true");
		assumeTrue(GraphicsEnvironment.isHeadless());
		File raiz = new File(System.getProperty("basedir", "../.."), "..");
		File pasta = new File(dados, "update/nomadx");
		FileUtils.copyFile(new File(raiz, "stubs/webservice/data/seed.json"), new File(dados, "seed.json"));
		// Declares version 101, a program zip split into 2 parts, and a JRE kept in the jre
		// folder.
		FileUtils.writeStringToFile(new File(pasta, "nomadx.xml"), "<update split=\"true\" parts=\"2\"><versao>101</versao>"
				+ "<inserts/><changes/><deletes/><java><jre>jre</jre></java></update>", StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(new File(pasta, "updater.zip"), zip("thundera-update.jar", "u"));
		// zip takes names and contents in pairs: the jar holds 101 and the new javaw.exe holds
		// novo.
		byte[] programa = zip("lib/nomadx-1.0.0.jar", "101", "jre/bin/javaw.exe", "novo");
		// Only the first half is served now. For a 300-byte zip that is bytes 0 to 149, with the
		// rest written later.
		FileUtils.writeByteArrayToFile(new File(pasta, "nomadx.zip.001"), Arrays.copyOf(programa, programa.length / 2));
		FileUtils.copyFile(new File(raiz, "stubs/launchers/bin/7za.exe"), new File("bin/7za.exe"));
		new File("bin/7za.exe").setExecutable(true);
		// A jre folder already exists, so the new JRE is expected to arrive in jre0.
		new File("jre").mkdirs();
		// Session.build is static and shared, so it is saved here and restored in finally.
		String build = Session.build;
		HttpServer server = WebserviceStub.iniciar("127.0.0.1", 0, dados);
		try (InputStream is = Aplicacao.class.getResourceAsStream("/spring/application.xml")) {
			SpringIoC.load(IOUtils.toByteArray(is));
			// The same start steps as the program: create the schema only when the H2 file is
			// absent, then UpdateDB.
			if (!new File("database/NOMADX.h2.db").exists()) SpringIoC.inject(SchemeExport.class).create();
			SpringIoC.inject(UpdateDB.class).execute();
			WebserviceRepositorio repositorio = SpringIoC.inject(WebserviceRepositorio.class);
			Webservice webservice = repositorio.buscaWebservice();
			// A row with no id gets -1 before salvarOuAtualizar.
			if (webservice.getId() == null) webservice.setId(-1L);
			webservice.setEndereco("127.0.0.1");
			webservice.setPorta(server.getAddress().getPort());
			webservice.setProtocolo("http");
			assertTrue(repositorio.salvarOuAtualizar(webservice));

			Session.build = "101";
			new UpdateNomadXRunnable().run();
			// list() would return null if the folder did not exist, so download must exist and
			// stay empty when the build is already current.
			assertArrayEquals(new String[0], new File("download").list());

			// the second part is missing: the updater is unpacked, the update stops
			Session.build = "100";
			UpdateNomadXRunnable tarefa = new UpdateNomadXRunnable();
			tarefa.run();
			assertTrue(new File("updater/thundera-update.jar").exists());
			assertFalse(new File("download/101").exists());

			FileUtils.writeByteArrayToFile(new File(pasta, "nomadx.zip.002"), Arrays.copyOfRange(programa, programa.length / 2, programa.length));
			// The same task object is run again, so a run after a failure must retry the download.
			tarefa.run();
			assertEquals("101", FileUtils.readFileToString(new File("download/101/lib/nomadx-1.0.0.jar"), StandardCharsets.UTF_8));
			assertTrue(new File("download/nomadx.xml").exists());
			assertEquals("novo", FileUtils.readFileToString(new File("jre0/bin/javaw.exe"), StandardCharsets.UTF_8));
		} finally {
			Session.build = build;
			server.stop(0);
			// closes the database, as the end of the program does, for the tests that follow
			try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection()) {
				// SHUTDOWN closes the H2 database so that the next context can open the file.
				connection.createStatement().execute("SHUTDOWN");
			}
			SpringIoC.destroy();
			// These folders sit in the shared working folder and would otherwise affect the tests
			// that follow.
			for (String nome : new String[] { "bin", "download", "updater", "jre", "jre0" }) {
				FileUtils.deleteDirectory(new File(nome));
			}
		}
	}

	/**
	 * Builds an in-memory zip from alternating entry names and UTF-8 contents. An odd count
	 * overruns the array on the last name.
	 */
	private static byte[] zip(String... nomesEConteudos) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nomesEConteudos.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nomesEConteudos[i]));
				zip.write(nomesEConteudos[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
