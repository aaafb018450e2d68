/*
 * Rewrites another external INI file, but only when verificaConfiguracaoTelemedicina finds a
 * Status value of 1 or more. Lines containing Regiao=, ExportacaoAutoExames=, Status= or Central=
 * anywhere are replaced whole with fixed values, and all other lines pass through unchanged. A
 * line containing Versao=5 stops the method before anything is written, so the file stays as it
 * was.
 */
package br.ind.micromed.thundera.central.configuracao.externa;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AtualizacaoConfiguracaoWincardio implements AtualizacaoConfiguracaoExterna{
	@Override
	public void atualizacao() {
		 try{
			 	String pasta = System.getenv("PUBLIC")==null?System.getenv("ALLUSERSPROFILE"):System.getenv("PUBLIC");
				File ini = new File(pasta,"Micromed\\Wincardio\\Wincardio.ini");
				if(ini.exists() && ini.length() > 0) {
					boolean emTelemedicina =  verificaConfiguracaoTelemedicina(ini);
					if(emTelemedicina) {
						
						StringBuilder builder = new StringBuilder();
						Scanner scanner = new Scanner(ini,"ISO-8859-1");
						while(scanner.hasNext()) {
							String line = scanner.nextLine();
							if(line.contains("Versao=5")) {
								scanner.close();
								return;
							}
							if(line.indexOf("Regiao=")>-1) { 
								builder.append("Regiao=4").append("\n");
								continue;
							}
							if(line.indexOf("ExportacaoAutoExames=")>-1) {
								builder.append("ExportacaoAutoExames=1").append("\n");
								continue;
							}
							if(line.indexOf("Status=")>-1) {
								builder.append("Status=1").append("\n");
								continue;
							}
							if(line.indexOf("Central=")>-1) {
								builder.append("Central=1").append("\n");
								continue;
							}
							
							builder.append(line).append("\n");
						}
						IOUtils.closeQuietly(scanner);
						FileUtils.write(ini, builder,"ISO-8859-1");
					}
				}
			}catch(Exception e) {
				ThunderaLog.error(e.getMessage(),e);
			}
	}


	/**
	 * Scans for lines containing Status= and returns true at the first one whose value starts with
	 * a digit and parses to 1 or more; for example, Status=2 splits into Status and 2, and 2 >= 1
	 * gives true. Status=0 or Status= 1 (leading space) is skipped and scanning goes on. A value
	 * such as 1a passes the digit test but makes the Integer parse throw, which is logged and
	 * yields false.
	 */
	private boolean verificaConfiguracaoTelemedicina(File ini) {
		Scanner scanner = null;
		try {
			boolean emTelemedicina = false; 
			scanner = new Scanner(ini,"ISO-8859-1");
			while(scanner.hasNext()) {
				String line = scanner.nextLine();
				if(line.indexOf("Status=")>-1) {
					String token[] = line.split("=");
					if(token.length > 1 && Character.isDigit(token[1].charAt(0))) {
						if(new Integer(token[1]) >= 1) {
							emTelemedicina = true;
							break;
						}
					}
				}
			}
			return emTelemedicina;
		}catch(Exception e) {
			ThunderaLog.error(e.getMessage(),e);
			return false;
		} finally {
			IOUtils.closeQuietly(scanner);
		}
	}
	

}
