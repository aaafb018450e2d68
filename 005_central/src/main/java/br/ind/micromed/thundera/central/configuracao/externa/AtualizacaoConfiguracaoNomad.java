/*
 * Rewrites an external INI file in place. It turns on the fixed import and export path flags and
 * points both study paths at a Telemedicina\EHE folder next to the INI, creating that folder if
 * needed. The file is read line by line and written back whole, both in ISO-8859-1. A missing or
 * empty file is left alone, and errors are only logged.
 */
package br.ind.micromed.thundera.central.configuracao.externa;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AtualizacaoConfiguracaoNomad implements AtualizacaoConfiguracaoExterna{

	@Override
	public void atualizacao() {
		Scanner scanner = null;
		 try{
			// PUBLIC is preferred, and ALLUSERSPROFILE is used when PUBLIC is unset.
			String pasta = System.getenv("PUBLIC")==null?System.getenv("ALLUSERSPROFILE"):System.getenv("PUBLIC");
			File ini = new File(pasta,"Micromed\\Nomad\\Nomad.ini");
			if(ini.exists() && ini.length() > 0) {
				StringBuilder builder = new StringBuilder();
				scanner = new Scanner(ini,"ISO-8859-1");
				File pathEHE = new File(ini.getParent(),"\\Telemedicina\\EHE");
				if(!pathEHE.exists()) {
					pathEHE.mkdirs();
				}
				while(scanner.hasNext()) {
					String line = scanner.nextLine();
					if(line.startsWith("Fijar Path de Importación")) {
						line = "Fijar Path de Importación=1";
					}
					if(line.startsWith("Fijar Path de Exportación")) {
						line = "Fijar Path de Exportación=1";
					}
					if(line.startsWith("Path de exportación de estudios")) {
						line = new StringBuilder().append("Path de exportación de estudios=").append(pathEHE.getAbsolutePath()).toString();
					}
					if(line.startsWith("Path de importación de estudios")) {
						line = new StringBuilder().append("Path de importación de estudios=").append(pathEHE.getAbsolutePath()).toString();
					}
					builder.append(line).append("\n");
					// The line after one containing [Viceversa] keeps only its key, gets the
					// configuracao.xml relative path as its value, and skips the four replacements
					// above. A line without = becomes its whole text followed by =path.
					if(line.indexOf("[Viceversa]") > -1 && scanner.hasNextLine()) {
						line = scanner.nextLine();
						String token[] = line.split("=");
						if(token.length > 0) {
							builder.append(token[0]).append("=").append("Micromed\\ThunderaCentral\\Configuracao\\configuracao.xml").append("\n");
						}
					}
				}
				// The scanner is closed before FileUtils.write reopens the same file for writing.
				IOUtils.closeQuietly(scanner);
				FileUtils.write(ini, builder.toString(),"ISO-8859-1");
			}
		}catch(Exception e) {
			ThunderaLog.error(e.getMessage(),e);
		}finally {
			IOUtils.closeQuietly(scanner);
		}
	}

	
	
}
