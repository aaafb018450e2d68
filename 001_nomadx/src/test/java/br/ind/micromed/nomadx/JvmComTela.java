package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs a screen test's main() in a child JVM in the folder, on $DISPLAY or, without one, on an Xvfb
 * started here (the test is skipped when there is neither), with the native stand-ins and the string
 * encoding start.sh gives the recorder. Fails with the child's output unless it ends with 0 in time.
 */
final class JvmComTela {

	private JvmComTela() {
	}

	static void executa(Class<?> teste, File pasta, long segundos, String... argumentos) throws Exception {
		String display = System.getenv("DISPLAY");
		Process xvfb = null;
		if (display == null || display.isEmpty()) {
			assumeTrue(new File("/usr/bin/Xvfb").canExecute(), "sem tela e sem Xvfb");
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24").redirectError(Redirect.DISCARD).start();
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		try {
			File log = new File(pasta, teste.getSimpleName() + ".log");
			List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
					"-Dbasedir=" + System.getProperty("basedir", "../.."), "-Djna.library.path=" + System.getProperty("jna.library.path"),
					"-Djna.encoding=ISO-8859-1", teste.getName()));
			comando.addAll(Arrays.asList(argumentos));
			ProcessBuilder java = new ProcessBuilder(comando);
			java.directory(pasta).redirectErrorStream(true).redirectOutput(log).environment().put("DISPLAY", display);
			Process filho = java.start();
			boolean terminou = filho.waitFor(segundos, TimeUnit.SECONDS);
			filho.destroyForcibly();
			assertTrue(terminou && filho.exitValue() == 0, () -> {
				try {
					return FileUtils.readFileToString(log, "UTF-8");
				} catch (Exception ex) {
					return ex.toString();
				}
			});
		} finally {
			if (xvfb != null) {
				xvfb.destroy();
			}
		}
	}
}
