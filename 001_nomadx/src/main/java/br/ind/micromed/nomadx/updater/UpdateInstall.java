/*
 * Carries out the install side of an update. It extracts the downloaded updater and application
 * archives into freshly cleared folders through ConsoleCommand and saves the update XML. It then
 * launches the updater in a separate JVM, writes the session credential to download/data.dat and
 * ends this process.
 */
package br.ind.micromed.nomadx.updater;

import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class UpdateInstall {

	/**
	 * Extracts download/updater.zip into the updater folder after deleting that folder. Returns
	 * false when the archive is missing or empty, when extraction fails, or on any exception.
	 */
	public boolean descompactarArquivoUpdater(File download, File updater, File zip){
		
		try{
			File file = new File(download, "updater.zip");
			
			if(file.exists() && file.length() > 0){
				
				if(updater.exists())
					FileUtils.deleteDirectory(updater);
				
				ConsoleCommand command = new ConsoleCommand();
				return command.unzip(zip.getPath(), file.getPath(), updater.getPath());
			}
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return false;
	}			
	
	public boolean descompactarArquivo(File download, File zip, String versao, boolean split, int parts){
		
		try{
			String arquivo = "";
			
			// With split archives only the first volume, such as nomadx.zip.001, goes to the
			// extractor; parts is not used here.
			if(!split)
				arquivo = "nomadx.zip";
			else
				arquivo = String.format("%s.%03d", "nomadx.zip", 1);
			
			File file = new File(download, arquivo);
			
			if(file.exists() && file.length() > 0){
				// Output goes to a folder named after the new version, for example
				// download/1.2.3.0456, which is cleared first.
				File out = new File(download, versao);
				
				if(out.exists())
					FileUtils.deleteDirectory(out);
				
				ConsoleCommand command = new ConsoleCommand();
				return command.unzip(zip.getPath(), file.getPath(), out.getPath());
			}
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return false;
	}	
	
	public boolean startUpdater(File jvm){
		try{
			StringBuilder builder = new StringBuilder();
			builder.append(jvm.getPath()).append("/bin/javaw.exe ");
			builder.append("-cp ./updater/* br.ind.micromed.thundera.update.gui.UpdateNomadXGUI " + Session.build);
			
			ConsoleCommand command = new ConsoleCommand();
			boolean status = command.java(builder.toString());
			
			if(status){
				builder.delete(0, builder.length());
				
				Credencial credencial = Session.getInstance().getCredencial();
				
				if(credencial != null){
					// Written as usuario, a hyphen, then senha, and Base64 encoded; this happens
					// only when a credential is set in the session.
					builder.append(credencial.getUsuario()).append("-").append(credencial.getSenha());
					
					File data = new File("./download", "data.dat");
					byte[] conteudo = Base64.encodeBase64(builder.toString().getBytes());
					FileUtils.writeByteArrayToFile(data, conteudo);
				}
				
				// On a successful launch the JVM exits here, so this method returns only false.
				System.exit(0);
			}			
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	public void gravaXml(byte[] conteudo, File download){
		
		try{
			File xml = new File(download, "nomadx.xml");
			
			// Any previous nomadx.xml is removed before the new content is written.
			if(xml.exists())
				xml.delete();
			
			FileUtils.writeByteArrayToFile(xml, conteudo);

		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
	}		
}
