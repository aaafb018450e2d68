/*
 * Dispatches automatic exam downloads: each run takes the GUI's automatic panels, narrows them to
 * WXML files when any exist, and submits a DownloadExameTask per panel while DownloadCount grants
 * a slot. The baixando list survives between runs and holds the UUIDs already dispatched, so a
 * panel that is still flagged automatic is skipped rather than resubmitted.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.painel.task.DownloadExameTask;
import br.ind.micromed.thundera.util.async.DownloadCount;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadAutomaticoRunnable implements Runnable {
	
	/**
	 * Cleared whenever the GUI is hidden, the server is disabled or no panel qualifies, so a later
	 * run can dispatch those panels again.
	 */
	private List<String> baixando = new ArrayList<String>();
	
	@Override
	public void run() {
		try {
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			if(ThunderaAsync.isShutdown()) return;
			
			if(gui.isShowing() && SessionUtil.isEnabledServer()){
				
				List<PainelExame> paineis  = gui.automaticos();
				List<PainelExame> preferencial  = preferencial(paineis);
				
				if(!preferencial.isEmpty()){
					paineis = preferencial;
				}
				
				if (paineis.isEmpty()) {
					baixando.clear();
					return;
				}
				
				// Painel em que a alocação de download falhou
				PainelExame pendente = null;
				
				for(PainelExame painel : paineis){
					
					DownloadCount download = DownloadCount.getInstance();
					
					if (baixando.contains(painel.getUuid())) {
						
						// A panel listed here that is no longer automatic is unlisted and then
						// considered for download again below.
						if(painel.isAutomatico()) continue;
						
						baixando.remove(painel.getUuid());
					}
					
					// The loop stops at the first refused allocation, and that panel is remembered
					// so the WXML fallback below can still dispatch it.
					if(download.allocate() == false){
						pendente = painel;
						break;
					} else {
						baixando.add(painel.getUuid());
					}
					
					painel.updateState(StatusExame.RECEBENDO_EXAME);
					painel.isEnableIcon(false);
					
					DownloadExameTask task = new DownloadExameTask(painel);
					
					ThunderaAsync.getInstance().submit(task);
					
					Thread.sleep(50);
				}
				
				DownloadCount download = DownloadCount.getInstance();
				
				// Only a WXML panel can get this extra dispatch, and only when
				// DownloadCount.exception() returns true.
				if(pendente != null && !preferencial.isEmpty() && download.exception()){
					PainelExame painel = pendente;
					baixando.add(painel.getUuid());
					painel.updateState(StatusExame.RECEBENDO_EXAME);
					painel.isEnableIcon(false);
					
					DownloadExameTask task = new DownloadExameTask(painel);
					
					ThunderaAsync.getInstance().submit(task);
					
					Thread.sleep(50);
					
				}
				
			} else {
				baixando.clear();
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private List<PainelExame> preferencial(List<PainelExame> paineis) {
		
		List<PainelExame> list = new ArrayList<PainelExame>();
		
		try {
			
			for(PainelExame pnl : paineis ){
				// A null file name makes getExtension return null, so the comparison below throws;
				// the exception is logged and the panels gathered so far are returned.
				String ext = FilenameUtils.getExtension(pnl.getArquivo());
				if(ext.equalsIgnoreCase("WXML")){
					list.add(pnl);
				}
				
			}
				
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return list;
	}

}
