/*
 * Exercises VerificaJar.verificacao on an app folder built under a temporary base: each test
 * writes a manifest into app/download, runs the step with the manifest's file name, and checks the
 * files left in app and beside it. The manifests thundera.xml and fora.xml are read from test
 * resources; the third test writes its own inline.
 */
package br.ind.micromed.thundera.update.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerificaJarTest {

	@TempDir
	File base;

	@Test
	void aplicaInsercoesTrocasEExclusoesDoManifesto() throws Exception {
		File root = raiz("thundera.xml");
		escreve(root, "lib/core-1.2.jar", "antigo");
		escreve(root, "plugins/velho.dll", "x");
		escreve(root, "plugins/manter.dll", "x");
		escreve(root, "cache/a.tmp", "x");

		// The expected results show the effect of thundera.xml: files from download/200 copied
		// into lib and lib/ext, core-1.2.jar swapped for core-1.3.jar, only velho.dll removed from
		// plugins, and the whole cache folder removed.
		new VerificaJar().verificacao(root, "thundera.xml");

		assertEquals("novo", le(root, "lib/ext/novo.jar"));
		assertEquals("core 1.3", le(root, "lib/core-1.3.jar"));
		assertFalse(new File(root, "lib/core-1.2.jar").exists());
		assertFalse(new File(root, "plugins/velho.dll").exists());
		assertTrue(new File(root, "plugins/manter.dll").exists());
		assertFalse(new File(root, "cache").exists());
		// a delete on a folder that is not there leaves nothing behind
		assertFalse(new File(root, "ausente").exists());
	}

	@Test
	void alvoForaDaRaizRecusado() throws Exception {
		File root = raiz("fora.xml");
		// A file beside app, where a manifest target outside the root would land; it must keep its
		// content and gain no core-1.3.jar next to it.
		escreve(base, "vizinho/core-1.0.jar", "alheio");

		new VerificaJar().verificacao(root, "fora.xml");

		assertFalse(new File(base, "fora").exists());
		assertEquals("alheio", le(base, "vizinho/core-1.0.jar"));
		assertFalse(new File(base, "vizinho/core-1.3.jar").exists());
	}

	@Test
	void exclusaoSemRegexNaoInterrompeAsSeguintes() throws Exception {
		File root = new File(base, "app");
		// The first delete has no regex element and is skipped, keeping plugins; the second has an
		// empty regex and removes the cache folder entirely.
		escreve(root, "download/semregex.xml", "<update><versao>200</versao><inserts/><changes/><deletes>"
				+ "<delete><path>plugins</path></delete><delete><path>cache</path><regex></regex></delete></deletes></update>");
		escreve(root, "plugins/manter.dll", "x");
		escreve(root, "cache/a.tmp", "x");

		new VerificaJar().verificacao(root, "semregex.xml");

		assertTrue(new File(root, "plugins/manter.dll").exists());
		assertFalse(new File(root, "cache").exists());
	}

	// root "app" with the manifest in download/ and the update's files in download/200
	private File raiz(String manifesto) throws Exception {
		File root = new File(base, "app");
		try (InputStream in = getClass().getResourceAsStream("/" + manifesto)) {
			escreve(root, "download/" + manifesto, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		escreve(root, "download/200/novo.jar", "novo");
		escreve(root, "download/200/core-1.3.jar", "core 1.3");
		return root;
	}

	private static void escreve(File pasta, String caminho, String texto) throws Exception {
		File f = new File(pasta, caminho);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
	}

	private static String le(File pasta, String caminho) throws Exception {
		return new String(Files.readAllBytes(new File(pasta, caminho).toPath()), StandardCharsets.UTF_8);
	}
}
