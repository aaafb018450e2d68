/*
 * Background task that checks for a newer version and installs it. When an update exists, it
 * downloads the updater and application archives, extracts them, optionally switches to a bundled
 * JRE, shows a timed notice and hands over to the updater. Each failure sets error and clears
 * init. The next run then cleans the download folder again, which resets error and lets the run
 * retry.
 */
package br.ind.micromed.nomadx.updater;

import br.ind.micromed.nomadx.http.StatusUpdateRequestHttp;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.updater.xml.UpdateXml;
import br.ind.micromed.thundera.util.gui.TimerDisposeJOptionPane;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class UpdateNomadXRunnable implements Runnable {

	/**
	 * init becomes true once the download folder has been cleaned; error stops the run only if
	 * cleaning did not complete.
	 */
	private boolean init;
	private boolean error;
	private String versaoAtual;
	private String versaoNova;
	
	private File zip;
	private File download;
	private File jvm;
	private File updater;
	
	/**
	 * Every folder is relative to the working directory, and ./download is created when absent.
	 */
	public UpdateNomadXRunnable() {
		this.init = false;
		this.error = false;
		this.versaoAtual = Session.build; 
		this.zip = new File("./bin", "7za.exe");
		this.download = new File("./download");
		
		if(!download.exists())
			this.download.mkdirs();
		
		this.jvm = new File("./jre");
		this.updater = new File("./updater");
	}
	
	@Override
	public void run() {
		
		try{
			if(!init)
				limpaPastaDownload();
			
			if(error) return;
			
			UpdateInstall install = new UpdateInstall();
			
			// Null means no update or a failed request, and the run ends without changing state.
			byte[] conteudo = verificaAtualizacaoDisponivel();
			
			if(conteudo == null)
				return;
			
			UpdateXml updateXml = new UpdateXml(conteudo);
			versaoNova = updateXml.extrairVersao();
			String path = updateXml.extrairJVM();
			boolean split = updateXml.extrairSplitZip();
			int parts = updateXml.extrairPartsZip();			
			
			boolean isUnZip = false;
			
			// A failed updater download does not stop the run; only a failed extraction after a
			// successful download does.
			boolean isUpdater = downloadArquivoUpdater();
			
			if(isUpdater){
				isUnZip = install.descompactarArquivoUpdater(download, updater, zip);
				
				if(!isUnZip){
					this.error = true;
					this.init = false;					
					return;
				}
			}
			
			boolean isDownload = downloadArquivoAtualizacao(split, parts);
			
			if(isDownload){
				install.gravaXml(conteudo, download);
					
				// The XML is saved before extraction, so it stays in place even when extraction
				// fails.
				isUnZip = install.descompactarArquivo(download, zip, versaoNova, split, parts);
				
				if(isUnZip){
					updateJVM(path);
					
					StringBuilder builder = new StringBuilder();
					builder.append("Existe atualizações para serem feitas.\n");
					builder.append("O NomadX precisa ser fechado para continuar a operação.");
					
					JOptionPane optionPane = new JOptionPane(builder.toString(), JOptionPane.INFORMATION_MESSAGE);
					JDialog dialog = optionPane.createDialog("Micromed");
					// The notice closes by itself after 120000 ms (two minutes) if not dismissed.
					TimerDisposeJOptionPane.run(120000L, dialog);
					
					// Control returns here only on failure, because startUpdater exits the JVM on
					// success.
					boolean status = install.startUpdater(jvm);
					
					if(!status){
						this.error = true;
						this.init = false;
					}
					
				}else{
					this.error = true;
					this.init = false;					
					return;
				}
					
			}else{
				this.error = true;
				this.init = false;				
				return;
			}			
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
	}
	
	private void limpaPastaDownload(){
		
		try{
			
			// Only subfolders are deleted, so archive parts already downloaded remain and
			// downloadArquivoAtualizacao can skip them.
			if(download.list().length > 0){
				
				try{
					
					for(File fs : this.download.listFiles()){
						if(fs.isDirectory())
							FileUtils.deleteDirectory(fs);
					}
					
				}catch(Exception ex){
					ThunderaLog.error(ex.getMessage(), ex);
				}
				
			}
			
			this.init = true;
			this.error = false;
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
	}
	
	private byte[] verificaAtualizacaoDisponivel(){
		
		byte[] conteudo = null;		
		
		try{
			StatusUpdateRequestHttp statusUpdateRequestHttp = SpringIoC.inject(StatusUpdateRequestHttp.class);
			conteudo = statusUpdateRequestHttp.request(this.versaoAtual, "nomadx.xml");
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		return conteudo;
	}

	
	private boolean downloadArquivoUpdater(){
		
		boolean status = false;
		
		try{	
			File file = new File(download, "updater.zip");
			
			if(file.exists())
				FileUtils.deleteQuietly(file);
			
			StatusUpdateRequestHttp statusUpdateRequestHttp = SpringIoC.inject(StatusUpdateRequestHttp.class);
			
			// Up to three attempts are made, stopping at the first non-null response.
			for(int step=0; step <3; step++){				
				byte[] conteudo = statusUpdateRequestHttp.request(this.versaoAtual, "updater.zip");
				
				if(conteudo != null){
					FileUtils.writeByteArrayToFile(file, conteudo, false);
					status = true;
					break;
				}
			}
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}			
		
		return status;
	}
	
	private boolean downloadArquivoAtualizacao(boolean split, int parts){
		
		try{
			List<String> tokens = new ArrayList<String>();
			
			if(!split)
				tokens.add(0, "nomadx.zip");
			else{
				// For example, parts = 3 gives nomadx.zip.001, nomadx.zip.002 and nomadx.zip.003;
				// parts of 0 or less yields no tokens, so the check below passes.
				for(int x=1; x <= parts; x++)
					tokens.add(x-1, String.format("%s.%03d", "nomadx.zip", x));
			}
			
			StatusUpdateRequestHttp statusUpdateRequestHttp = SpringIoC.inject(StatusUpdateRequestHttp.class);
			
			for(String token : tokens){	
				File file = new File(download, token);				
				
				// Non-empty files from an earlier run are reused, which resumes an interrupted
				// download.
				if(file.exists() &&  file.length() > 0)
					continue;
				
				// A part still null after three attempts is left absent and is caught by the
				// verification loop.
				for(int step=0; step<3; step++){
					byte[] conteudo = statusUpdateRequestHttp.request(versaoAtual, token);
					
					if(conteudo != null){
						FileUtils.writeByteArrayToFile(file, conteudo, false);
						break;
					}
				}				
				
			}
			
			// Every part must exist and be non-empty; one missing part fails the whole download.
			for(String token : tokens){
				File file = new File(download, token);
				
				if(file.exists() && file.length() > 0)
					continue;
				
				return false;
			}
			
			return true;
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
		
		
		return false;
	}
	
	
	private void updateJVM(String path){
		
		try{
			if(path != null){
				
				// Copies the JRE found at path inside the extracted version folder into ./jre0.
				// jvm is then pointed at the extracted copy, so startUpdater launches that JRE.
				if(jvm.isDirectory() && jvm.exists()){
					
					File jre = new File(new File(download, versaoNova), path);
					FileUtils.copyDirectory(jre, new File("./jre0"), false);
					jvm = jre;
				}
				
			}
			
		}catch(Exception e){
			ThunderaLog.error(e.getMessage(), e);
		}
			
	}
	
}
