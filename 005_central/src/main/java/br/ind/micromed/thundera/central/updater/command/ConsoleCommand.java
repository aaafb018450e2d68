/*
 * Runs external programs for the updater. unzip formats an archiver command line, waits for it and
 * returns true only on exit code zero. java launches a command without waiting and reports only
 * whether it started.
 */
package br.ind.micromed.thundera.central.updater.command;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.text.MessageFormat;

public class ConsoleCommand {

	/**
	 * Placeholders take the executable, the archive and the output folder, with -o joined to the
	 * folder. exec splits the formatted string into arguments at whitespace.
	 */
	private final static String command = "{0} x {1} -o{2} -y";
	
	public boolean unzip(String exe, String zip, String out) {

		try {
			
			String cmd = MessageFormat.format(command, exe, zip, out);
			Process process = Runtime.getRuntime().exec(cmd);
			// All three child streams are closed before waiting, so no output is read and no input
			// is sent.
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			
			int code = process.waitFor();
			if ( code != 0 ) {
				return false;
			}
			
			return true;
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return false;
	}
	
	public boolean java(String cmd) {
		
		try {
			
			Process process = Runtime.getRuntime().exec(cmd);
			process.getInputStream().close();
		    return true;
		    
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return false;
	}
}
