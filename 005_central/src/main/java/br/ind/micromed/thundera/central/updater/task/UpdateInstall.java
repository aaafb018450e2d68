/*
 * Unpacks downloaded update archives and hands control to a separate updater process. Both unzip
 * methods look for an archive in the download folder, delete any old target folder and run the
 * external unzip tool through ConsoleCommand. They return false on a missing or empty archive or
 * on any exception. startUpdater launches the updater GUI with the given JRE and, once it starts,
 * saves the session login to ./download/data.dat and exits this JVM.
 */
package br.ind.micromed.thundera.central.updater.task;

import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.updater.command.ConsoleCommand;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class UpdateInstall {

	public boolean descompactarArquivoUpdater(File download, File updater, File zip) {
		try {
			boolean isUnZip = false;
			File arquivoUpdater = new File(download, "updater.zip");
			// A zero-length file counts as absent, so a failed download gives false without
			// running the tool.
			if(arquivoUpdater.exists() && arquivoUpdater.length() > 0) {
				final String source = arquivoUpdater.getPath();
				final String destine = updater.getPath();
				// Removing the old folder first keeps files from an earlier extraction out of the
				// new one.
				if(updater.exists()) {
					FileUtils.deleteDirectory(updater);
				}
				final ConsoleCommand command = new ConsoleCommand();
				isUnZip = command.unzip(zip.getPath(), source, destine);
			}
			return isUnZip;
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	public boolean descompactarArquivo(File download, File zip, String versao, boolean splitZip, int partsZip) {
		try {
			boolean isUnZip = false;
			String fileName = "thundera.zip";
			// With split archives only the first volume is passed to the tool, e.g.
			// thundera.zip.001.
			if(splitZip) { fileName = String.format("%s.%03d", fileName, 1); }
			File arquivoZip = new File(download, fileName);
			if(arquivoZip.exists() && arquivoZip.length() > 0) {
				final String source = arquivoZip.getPath();
				File file = new File(download, versao);
				// versao comes from the downloaded XML; a value such as "../x" or "." resolves
				// outside or onto the download folder and makes the method return false before
				// anything is deleted.
				if(!estaDentroDe(download, file)) { return false; }
				final String destine = file.getPath();
				if(file.exists()) {
					FileUtils.deleteDirectory(file);
				}
				final ConsoleCommand command = new ConsoleCommand();
				isUnZip = command.unzip(zip.getPath(), source, destine);
			}
			return isUnZip;
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	public boolean startUpdater(File jvm) {
		try {
			final StringBuilder command = new StringBuilder();
			command.append(jvm.getPath()).append("/bin/javaw.exe ");
			command.append("-cp ./updater/*")
				   .append(" br.ind.micromed.thundera.update.gui.UpdateCentralGUI ")
				   .append(Session.build);
			final ConsoleCommand cml = new ConsoleCommand();
			boolean status = cml.java(command.toString());
			if(status) {
				command.delete(0, command.length());
				final Credencial credencial = Session.getInstance().getCredencial();
				// Stored as user-password-locality, Base64 encoded, in the same ./download folder
				// that UpdateThunderaRunnable uses.
				if(credencial != null) {
					command.append(credencial.getUsuario())
						   .append("-")
						   .append(credencial.getSenha())
						   .append("-")
						   .append(Session.getInstance().getLocalidade());
					File data = new File("./download", "data.dat");
					byte[] conteudo = Base64.encodeBase64(command.toString().getBytes());
					FileUtils.writeByteArrayToFile(data, conteudo);
				}
				// On success the JVM exits here, so the method only ever returns false, which
				// means the launch failed or threw.
				System.exit(0);
			}
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Compares canonical paths so that ".." and symbolic links are resolved; the file must lie
	 * strictly below base, and an equal path fails the length test.
	 */
	private static boolean estaDentroDe(File base, File file) throws IOException {
		final String basePath = base.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix) && filePath.length() > prefix.length();
	}
	
	public void gravaXml(byte[] conteudo, File download) {
		try {
			File xml = new File(download, "thundera.xml");
			if(xml.exists()) { xml.delete(); }
			FileUtils.writeByteArrayToFile(xml, conteudo);
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
