/*
 * Runs external commands: backup zips the working directory into ./backup/<versao>.zip and waits
 * for the exit code, while exe only starts a command and closes its streams without waiting.
 */
package br.ind.micromed.thundera.update.util;

import java.io.File;
import java.text.MessageFormat;

public class ConsoleCommand {

	/**
	 * {0} receives the zip path; the download, backup, updater and jre0 folders are left out of
	 * the archive.
	 */
	private static final String command = "./bin/7za.exe a -mx3 -x!download -x!backup -x!updater -x!jre0 -y -tzip {0} ./*";
	
	public boolean backup(String versao) {
		try {
			String zip = MessageFormat.format("./backup/{0}.zip",versao);
			File fs = new File(zip);
			if (fs.exists()) fs.delete();
			String cmd = MessageFormat.format(ConsoleCommand.command,zip);
			Process process = Runtime.getRuntime().exec(cmd);
			process.getInputStream().close();
			int code = process.waitFor();
			if (code != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
	}
	
	public boolean exe(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			return true;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
	}
}
