/*
 * Runs external processes. unzip builds an extract command and reports success only on exit code
 * 0, while java only starts a command and does not wait for it.
 */
package br.ind.micromed.nomadx.updater;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.text.MessageFormat;

public class ConsoleCommand {

	/**
	 * Placeholders are executable, archive and output folder; -y answers yes to any prompt.
	 */
	private static final String command = "{0} x {1} -o{2} -y";
	
	/**
	 * Executado a descompressao do zip usando o executavel informado (7za.exe)
	 * */
	public boolean unzip(String exe, String zip, String out){
		
		try{
			String cmd = MessageFormat.format(command, exe, zip, out);
			Process process = Runtime.getRuntime().exec(cmd);
			// The process output is closed unread because nothing from it is used.
			process.getInputStream().close();
			int code = process.waitFor();
			
			if(code != 0){
				return false;
			}
			
			return true;
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	public boolean java(String cmd){
		
		try{
			// Returns true as soon as the process starts; its exit code is never checked.
			Process process = Runtime.getRuntime().exec(cmd);
			process.getInputStream().close();
			return true;
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return false;
	}
		
}
