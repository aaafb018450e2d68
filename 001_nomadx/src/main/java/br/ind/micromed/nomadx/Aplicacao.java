/*
 * Starts the desktop program in a fixed order: build number from the jar manifest, look and feel,
 * Spring context, H2 schema creation when the database file is absent, then the database update.
 * Only afterwards, on the Swing event thread, does it check the computer date and open the login
 * window. Each setup helper logs and swallows its own exceptions, so startup continues after a
 * failure; shutdown is the shared exit path.
 */
package br.ind.micromed.nomadx;

import br.ind.micromed.nomadx.ddl.SchemeExport;
import br.ind.micromed.nomadx.executores.Executores;
import br.ind.micromed.nomadx.login.AutenticacaoGUI;
import br.ind.micromed.nomadx.repositorio.ConfiguracaoRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.updatedb.UpdateDB;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;

public class Aplicacao {

	private static void installLookAndFeel() {

		try {
			// Set before any native library is loaded, so JNA searches the bin folder under the
			// working directory; the separator is Windows style.
			System.setProperty("jna.library.path", ".\\bin");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private static void startContextSpring() {

		try {
			InputStream is = Aplicacao.class.getResourceAsStream("/spring/application.xml");
			byte[] config = IOUtils.toByteArray(is);
			IOUtils.closeQuietly(is);

			// Every later SpringIoC.inject call, here and in the login flow, depends on this load;
			// a failure is only logged and main carries on.
			SpringIoC.load(config);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public static void main(String[] args) {

		recoveryBuildNumber();
		installLookAndFeel();
		startContextSpring();
		ThunderaLog.enableLogSQL(false);

		Session session = Session.getInstance();
		ThunderaLog.debug("Start App -> " + new Date());

		// The file check decides only whether the schema is created; UpdateDB below runs on every
		// start.
		File h2 = new File("./database/NOMADX.h2.db");
		if (!h2.exists()) {
			SchemeExport export = SpringIoC.inject(SchemeExport.class);
			export.create();
		}

		ThunderaLog.debug("Executando rotina de verificação e atualização do banco de dados.");
		UpdateDB update = SpringIoC.inject(UpdateDB.class);
		update.execute();

		ThunderaLog.debug("Database -> " + h2);
		ThunderaLog.debug("Session App -> " + session);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				validateLastAccess();

				AutenticacaoGUI gui = new AutenticacaoGUI();
				gui.start();
			}
		});
	}

	private static void recoveryBuildNumber() {

		try {
			Enumeration<URL> resources = Aplicacao.class.getClassLoader() //
					.getResources("META-INF/MANIFEST.MF");

			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();

				// Several jars on the classpath carry a manifest; the first whose lowercased path
				// contains nomadx- is used, and if none matches Session.build is left unchanged.
				if (url.getPath().toLowerCase().contains("nomadx-")) {
					InputStream in = url.openStream();
					Manifest manifest;
					try {
						manifest = new Manifest(in);
					} finally {
						IOUtils.closeQuietly(in);
					}
					Attributes attr = manifest.getMainAttributes();
					Session.build = attr.getValue("Build-Version");

					break;
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private static void validateLastAccess() {

		try {
			ConfiguracaoRepositorio configuracaoRepositorio = SpringIoC.inject(ConfiguracaoRepositorio.class);

			// A false result shows the warning and exits through shutdown, whose System.exit means
			// the login window is never built.
			if (!configuracaoRepositorio.dataComputadorCorreta()) {

				JOptionPane.showMessageDialog(null, "Detectamos que seu PC está com data anterior à esperada.\nAcerte a data para continuar.", "Micromed", JOptionPane.WARNING_MESSAGE);
				shutdown();
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public static void shutdown() {

		// Order is async flag, executor tasks, async pool, Spring context, then process exit with
		// status 0.
		ThunderaAsync.setShutdow(true);

		Executores.getInstance().stopTask();
		ThunderaAsync.getInstance().shutdow();

		SpringIoC.destroy();

		System.exit(0);
	}
}
