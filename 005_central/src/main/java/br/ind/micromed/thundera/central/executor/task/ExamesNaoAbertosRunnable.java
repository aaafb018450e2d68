/*
 * Matches exam files found in the received-telemedicine folder to panels the repository knows as
 * in analysis, making those panels available for interpretation. A run does work only when some
 * panel is in analysis or available for interpretation, and the GUI is showing with the server
 * enabled. WXML and HMXML files are scanned only when that extension is registered. Each file is
 * either bound to its panel by plotaExame or moved into Temp. obsolete then reverts panels whose
 * file vanished and finalizes local-clinic exams whose file is gone.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ExamesNaoAbertosRunnable implements Runnable {
	
	/**
	 * wincardio and hyperview point to the same received folder; the two scans differ only in the
	 * extension they filter.
	 */
	private final File wincardio;
	private final File hyperview; 
	private final File temp;
	private final Extensao wExtensao;
	private final Extensao hExtensao;
	
	/**
	 * Folder paths and extensions are read once here and fixed for the life of the instance;
	 * missing folders are created.
	 */
	public ExamesNaoAbertosRunnable() {
		
		Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
		central.apply();
		
		this.wincardio = new File(central.getTelemedicinaRecebidos());
		
		if(!this.wincardio.exists()) {
			this.wincardio.mkdirs();
		}
		
		this.hyperview = new File(central.getTelemedicinaRecebidos());
		
		this.temp = new File(central.getTelemedicina(), "Temp");
		
		if(!this.temp.exists()) {
			this.temp.mkdirs();
		}
		
		ExtensaoRepositorio repositorio = SpringIoC.inject(ExtensaoRepositorio.class);
		// A null lookup disables the matching scan in run.
		this.wExtensao = repositorio.buscaExtensaoPorTipo("WXML");
		this.hExtensao = repositorio.buscaExtensaoPorTipo("HMXML");
	}
	
	@Override
	public void run() {
		try {
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			if(ThunderaAsync.isShutdown()) {
				return;
			}
			
			// Se não houver exame em análise ou disponível para
			// interpretação não é necessário continuar a execução.
			StatusExame[] status = {StatusExame.EXAME_EM_ANALISE, StatusExame.DISPONIVEL_INTERPRETACAO};
			
			if(gui.paineis(status).isEmpty()) {
				return;
			}
			
			// Verifica se o usuário está autenticado.
			if(gui.isShowing() && SessionUtil.isEnabledServer()) {
				
				if(this.wExtensao != null) {
					
					this.verificaExameWincardio();
				}
				
				if(this.hExtensao != null) {
					
					this.verificaExameHyperview();
				}
				
				this.obsolete();
			}
			
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		} 
	}
	
	private void verificaExameWincardio() {
		try {
			
			if(!this.wincardio.exists()) {
				this.wincardio.mkdirs();
			}
			
			File[] exames = this.wincardio.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					
					return FilenameUtils.getExtension(pathname.getName()).toUpperCase().equals("WXML");
				}
			});
			
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			
			Exame exame;
			
			for(File f : exames) {
				
				exame = null;
				
				// Up to three lookups by file name, stopping at the first hit.
				for(int step = 0; step < 3; step++) {
					
					exame = repositorio.exameEmAnaliseExistePorArquivo(f.getName());
					
					if(exame != null) {
						break;
					}
				}
				
				if(exame != null) {
					
					this.plotaExame(exame, f);					
				
				} else {
					
					// moveFileToDirectory fails when a file of that name already exists in Temp,
					// so the older copy is deleted first.
					File bkp = new File(this.temp, f.getName());
					
					if(bkp.exists()) {
						bkp.delete();
					}
					
					FileUtils.moveFileToDirectory(f, this.temp, true);
				}
			}
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private void verificaExameHyperview() {
		try {
			
			if(!this.hyperview.exists()) {
				this.hyperview.mkdirs();
			}
			
			File[] exames = this.hyperview.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					
					return FilenameUtils.getExtension(pathname.getName()).toUpperCase().equals("HMXML");
				}
			});
			
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			
			Exame exame;
			
			for(File f : exames) {
				
				exame = null;
				
				for(int step = 0; step < 3; step++) {
					
					exame = repositorio.exameEmAnaliseExistePorArquivo(f.getName());
					
					if(exame != null) {
						break;
					}
				}
				
				if(exame != null) {
					
					this.plotaExame(exame, f);					
				
				} else {
					
					File bkp = new File(this.temp, f.getName());
					
					if(bkp.exists()) {
						bkp.delete();
					}
					
					FileUtils.moveFileToDirectory(f, this.temp, true);
				}
			}
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private void obsolete() {
		try {
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			List<PainelExame> paineis = gui.paineis();
			
			for(PainelExame painel : paineis) {
				
				// A file removed after being offered sends the panel back to in-analysis, hiding
				// its icon and dropping its listener.
				if(painel.getStatus() == StatusExame.DISPONIVEL_INTERPRETACAO) {
					
					File f = new File(painel.getArquivo());
					
					if(!f.exists()) {
						
						painel.updateState(StatusExame.EXAME_EM_ANALISE);
						painel.isVisibleIcon(false);
						painel.removeListener();
					}
				}
				
				// For a local-clinic exam in analysis, the expected source file is checked.
				// "abc.BINC" maps to "abc.BIN" in the Nomad exams folder; other names resolve in
				// the received folder. When the file is gone, the exam is marked LAUDO_ENVIADO,
				// finalized, and its panel removed.
				if(painel.getStatus() == StatusExame.EXAME_EM_ANALISE && painel.isClinicaLocal()) {
					
					// Reloaded for each matching panel so configuration changes are picked up.
					Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
					central.apply();
					
					File f = null;
					String parent = central.getTelemedicinaRecebidos();
					String ext = FilenameUtils.getExtension(painel.getArquivo());
					
					if(ext.equalsIgnoreCase("BINC")) {
						
						parent = central.getNomadExames();
						f = new File(parent, FilenameUtils.getBaseName(painel.getArquivo()) + "." + "BIN");
					
					} else {
						
						f = new File(parent, painel.getArquivo());
					}
					
					if(f != null && !f.exists()) {
						
						ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
						
						repositorio.updateStatus(painel.getKey(), StatusExame.LAUDO_ENVIADO.name());
						
						repositorio.finalizar(painel.getKey(), true);
						
						ThunderaGUI.getInstance().delPainel(painel.getKey());
					}
				}
			}
		
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Ignores exams with no panel, and panels that are being made available or re-made available.
	 * Otherwise it opens the panel, enables its icon and stores the file's absolute path, so
	 * obsolete keeps the panel while that file exists.
	 */
	private void plotaExame(Exame exame, File f) {
		try {
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			PainelExame painel = gui.findByUuid(exame.getUuid());
			
			if(painel == null || painel.getStatus() == StatusExame.DISPONIBILIZANDO_EXAME) {
				return;
			} 
			
			// Se o exame já está sendo atualizado então não é necessário 
			// continuar o processo.
			if(painel.getStatus() == StatusExame.EXAME_REDISPONIBILIZADO) {
				return;
			} 
			
			StatusExame status = StatusExame.DISPONIVEL_INTERPRETACAO;
			
			painel.isOpen(true);
			painel.isEnableIcon(true);
			painel.setArquivo(f.getAbsolutePath());
			painel.updateState(status);
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
