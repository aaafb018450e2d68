package br.ind.micromed.thundera.central.updater.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.webservice.WebserviceStub;

/**
 * The central's update task against the web service stand-in, in the working folder set by
 * surefire (headless, so the notice cannot open and the task stops before it starts the updater).
 * The manifest has split false and an empty java, so one thundera.zip is fetched and no JRE is copied.
 */
class UpdateThunderaRunnableTest {

	@TempDir
	File dados;

	@Test
	void baixaEDescompactaAtualizacaoETentaDeNovoDepoisDeFalha() throws Exception {
		// on a display the notice would open and, 2 minutes later, the updater would start
		assumeTrue(GraphicsEnvironment.isHeadless());
		File raiz = new File(System.getProperty("basedir", "../.."), "..");
		File pasta = new File(dados, "update/central");
		FileUtils.copyFile(new File(raiz, "stubs/webservice/data/seed.json"), new File(dados, "seed.json"));
		FileUtils.writeStringToFile(new File(pasta, "thundera.xml"), "<update split=\"false\" parts=\"0\"><versao>101</versao><inserts/><changes/><deletes/><java/></update>",
				StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(new File(pasta, "updater.zip"), zip("thundera-update.jar", "u"));
		FileUtils.copyFile(new File(raiz, "stubs/launchers/bin/7za.exe"), new File("bin/7za.exe"));
		new File("bin/7za.exe").setExecutable(true);
		new File("jre").mkdirs();
		HttpServer server = WebserviceStub.iniciar("127.0.0.1", 0, dados);
		try (InputStream is = Aplicacao.class.getResourceAsStream("/spring/application.xml")) {
			SpringIoC.load(IOUtils.toByteArray(is));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/webservice/thundera/api/update/central";
			UpdateThunderaRunnable tarefa = new UpdateThunderaRunnable(url, "100");

			// the program zip is missing: the updater is unpacked, the update stops
			tarefa.run();
			assertTrue(new File("updater/thundera-update.jar").exists());
			assertFalse(new File("download/101").exists());

			FileUtils.writeByteArrayToFile(new File(pasta, "thundera.zip"), zip("lib/thundera-central-1.0.0.jar", "101"));
			tarefa.run();
			assertEquals("101", FileUtils.readFileToString(new File("download/101/lib/thundera-central-1.0.0.jar"), StandardCharsets.UTF_8));
			assertTrue(new File("download/thundera.xml").exists());
			assertFalse(new File("jre0").exists());
		} finally {
			server.stop(0);
			SpringIoC.destroy();
			for (String nome : new String[] { "bin", "download", "updater", "jre" }) {
				FileUtils.deleteDirectory(new File(nome));
			}
		}
	}

	private static byte[] zip(String nome, String conteudo) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(nome));
			zip.write(conteudo.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
