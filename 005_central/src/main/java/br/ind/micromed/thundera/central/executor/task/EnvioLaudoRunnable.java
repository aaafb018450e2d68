/*
 * Uploads one exported report per run. It polls the next exam from ExameQueue and finds its panel,
 * and sendReport reads the report file, hashes it with SHA-256 and posts it through
 * TransmissaoLaudoHttpRequest, with up to three attempts. On an accepted upload the exam's status
 * is stored and it is finalized, its package record is deleted, the report gets an upload date and
 * is moved into the sent folder, and a copy is kept under the processing folder. When sendReport
 * returns false, the panel is set to ERRO and the exam goes back on the queue for a later run.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.queue.ExameQueue;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.repositorio.PacoteRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.TransmissaoLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.TransmissaoLaudoHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.TransmissaoLaudoHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class EnvioLaudoRunnable implements Runnable {
	
	public EnvioLaudoRunnable() {}

	@Override
	public void run() {
		try {
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			if(ThunderaAsync.isShutdown()) return;
			
			if(gui.isShowing() && SessionUtil.isEnabledServer()){
				
				ExameQueue queue = ExameQueue.getInstance();
				
				// Peeking first leaves an empty queue untouched; an exam is polled only when one
				// is present.
				if(queue.peek() != null) {
					Exame exame = queue.poll();
					
					PainelExame painel = gui.findByKey(exame.getId());
					
					
					// An exam whose panel is no longer in the GUI has already been polled and is
					// not re-added, so it leaves the queue.
					if (painel != null) {
						
						painel.updateState(StatusExame.SOLICITANDO_ENVIO);
						
						boolean isError = !sendReport(exame, painel);
		
						// Re-adding the exam lets a later run retry it.
						if (isError) {
							painel.updateState(StatusExame.ERRO);
							queue.add(exame);
						}
						
					}
				}
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private boolean sendReport(Exame exame, PainelExame painel) {
		
		byte[] conteudo = null;
		
	    try {
	    	
			ThunderaRepositorio thundRepo = SpringIoC.inject(ThunderaRepositorio.class);
			
			Thundera thundera = thundRepo.buscaThundera();
			
			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
			
			Central central = centralRepositorio.buscaCentral();
			
			central.apply();
	    	
	    	Session session = Session.getInstance();
        	
        	// Recupera informacoes do laudo para efetuar o upload
	    	ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
        	LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
        	Laudo registroLaudo = laudoRepositorio.buscaLaudoPorExame(exame);
        	
        	// Without a Laudo record nothing is sent and false is returned, so the exam goes back
        	// on the queue.
        	if (registroLaudo != null){
	    		
	    		// Realiza a leitura do arquivo de laudo para enviar ao servidor
	    		File laudo = new File(central.getThunderaLaudos(), registroLaudo.getArquivo());
	    		
	    		// The panel asks for a new export, and returning false re-queues the exam, so this
	    		// check repeats on each run until the file exists.
	    		if( ! laudo.exists()  ){
	    			painel.updateMensagem("Laudo não encontrado. Exporte novamente.");
	    			return false;
	    		}
	    		
	    		painel.updateState(StatusExame.ENVIANDO_LAUDO);
	    		
	    		conteudo = FileUtils.readFileToByteArray(laudo);
	    		
	    		if (conteudo == null || conteudo.length == 0) {
	    			painel.updateMensagem("Exporte o laudo novamente.");
	    			return false;
	    		}
	    		
	    		// Hex-encoded SHA-256 of exactly the bytes sent, passed as CHECKSUM alongside
	    		// CONTEUDO.
	    		String checksum = DigestUtils.sha256Hex(conteudo);
	    		
	    		// Envia o arquivo de laudo para o servidor
	            Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
	            param.put(KeyParam.URL, session.getUrl());
	            param.put(KeyParam.UUID, exame.getUuid());
	            param.put(KeyParam.CENTRAL, thundera.getUuid());
	            param.put(KeyParam.LAUDADOR, session.getCredencial().getId().toString());
	            param.put(KeyParam.ARQUIVO, registroLaudo.getArquivo());
		        param.put(KeyParam.CONTEUDO, conteudo);
		        param.put(KeyParam.CHECKSUM, checksum);
	            
	            TransmissaoLaudoHttpRequest request = SpringIoC.inject(TransmissaoLaudoHttpRequest.class);
	            
	            // Up to three attempts: an empty response or HABILITADO false moves on to the next
	            // attempt. After the third, the panel is set to AGUARDANDO_ENVIO_LAUDO and false
	            // is returned, and run then sets it to ERRO.
	            for(int tentativa = 0; tentativa < 3; tentativa++){
	              ThunderaLog.debug("Tentativa " + (tentativa+1) + " de envio do Laudo: " + registroLaudo.getArquivo());
	              Map<KeyResponse, Object> response = request.doRequest(param);
	              
		          if (!response.isEmpty()) {
		        	  
		        	  // A non-empty response without HABILITADO makes this unboxing throw, which
		        	  // ends every remaining attempt and returns false through the catch.
		        	  boolean habilitado = ( (Boolean) 
		        			  response.get(KeyResponse.HABILITADO) ).booleanValue();
		        	  
		        	  if (habilitado) {
		        		  
		        		  boolean removePainel = true;
		        		  StatusExame statusExame = StatusExame.LAUDO_ENVIADO;
		        		  
		        		  // An analyst session keeps the panel on screen in
		        		  // LAUDO_AGUARDANDO_LIBERACAO and points it back at the exam file.
		        		  // Otherwise the panel is set to LAUDO_ENVIADO and removed at the end.
		        		  if(session.isAnalista()){
		        			  removePainel = false;
		        			  painel.setArquivo(exame.getArquivo());
		        			  statusExame = StatusExame.LAUDO_AGUARDANDO_LIBERACAO;
		        		  }
		        		  
		        		  painel.updateState(statusExame);
		        		  registroLaudo.setUpload(new Date());
		        		  
		        		  // The database receives the same status shown on the panel, and the exam
		        		  // is marked finalized.
		        		  exameRepositorio.updateStatus(exame.getId(), statusExame.name());
		        		  exameRepositorio.finalizar(exame.getId(), true);
		        		  
		        		  PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);
		        		  
		        		  pacoteRepositorio.deletePacotePorExame(exame.getId());
		        		  
		        		  laudoRepositorio.salvarOuAtualizar(registroLaudo);
		        		  
		        		  // Move o arquivo para o Thundera Enviados
		        		  File enviados = new File(central.getThunderaEnviados());
		        		  File tmp = new File(enviados, laudo.getName());
		        		  // moveFileToDirectory throws if the destination file already exists, so
		        		  // a same-named report left in the sent folder is deleted first.
		        		  if(tmp.exists()){
		        			  tmp.delete(); 
		        		  }
		        		  FileUtils.moveFileToDirectory(laudo, enviados, true);
		        		  // The backup folder is named after the exam UUID under the processing
		        		  // directory. ExamesBaixadosRunnable later counts matching files in this
		        		  // folder to decide whether a report exists.
		        		  File backup = new File(central.getThunderaProcessando(), exame.getUuid());
		        		  if(!backup.exists()){
		        			  backup.mkdirs();
		        		  }
		        		  FileUtils.copyFileToDirectory(new File(enviados, laudo.getName()), backup);
		        		  
		        		  if(removePainel){
		        			  // Waits 400 ms after showing LAUDO_ENVIADO before removing the
		        			  // panel.
		        			  Thread.sleep(400);
		        			  ThunderaGUI.getInstance().delPainel(exame.getId());
		        		  }
		        		  
		        		  return true;
		        	  }
		          }
			}
			
			painel.updateState(StatusExame.AGUARDANDO_ENVIO_LAUDO);
			
	    }
		
	} catch (Exception ex) {
		ThunderaLog.error(ex.getMessage(), ex);
	}
		
	return false;
   }
}
