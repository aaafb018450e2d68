/*
 * Watches the report folders and attaches each finished report file to the exam under analysis
 * with a matching name. start reads the central's folder settings, builds one directory observer
 * per configured extension type, and polls them all with a single FileAlterationMonitor every
 * tempo milliseconds; stop halts that monitor. Each observer's LaudoListener normalises a file
 * name, finds the exam, renames the file if needed and sets the exam to awaiting report sending.
 * It then moves the file into the Thundera reports folder, saves a Laudo, queues the exam and, for
 * BINC, removes leftover triangulation and BIN files. Every fifth poll, it also reprocesses all
 * matching files already present.
 */
package br.ind.micromed.thundera.central.executor.observer;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.queue.ExameQueue;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameTriangulacaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;

public class LaudoObserverFilePath implements ObserverFile {

	/**
	 * Poll interval in milliseconds, passed to the monitor.
	 */
	private int tempo;
	private FileAlterationMonitor alterationMonitor;
	
	public LaudoObserverFilePath(int tempo) {
		this.tempo = tempo;
	}
	
	/**
	 * Any exception is logged, so if a lookup fails the monitor is never started and the folders
	 * go unwatched.
	 */
	public void start() {
		try {
			this.alterationMonitor = new FileAlterationMonitor(this.tempo);
			
			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
			Central central = centralRepositorio.buscaCentral();
			central.apply();
			
			ExtensaoRepositorio extensaoRepositorio = SpringIoC.inject(ExtensaoRepositorio.class);
			
			for (Extensao extensao : extensaoRepositorio.buscaTodas()) {
				// Folder for every type except BINC, which uses the Nomad reports folder.
				File diretorio = new File(central.getTelemedicinaLaudos());
				
				if(extensao.getTipo().equalsIgnoreCase("BINC")) {
					diretorio = new File(central.getNomadLaudos());
				}
				
				// Reports are expected as PDF, except for WXML, whose reports are LWC.
				String extensaoLaudo = "PDF";
				
				if (extensao.getTipo().equalsIgnoreCase("WXML")) {
					extensaoLaudo = "LWC";
				}
				
				criaFileObserver(extensao, extensaoLaudo, diretorio);
			}
				
			// Started only after every observer is added, so each one polls from the first cycle.
			alterationMonitor.start();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	public void stop() {
		if (alterationMonitor != null) {
			try {
				alterationMonitor.stop();
			}
			catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Creates the folder if it is missing, then accepts files whose extension matches
	 * case-insensitively, so "a.pdf" passes for PDF; directories never pass.
	 */
	private void criaFileObserver(Extensao extensao, String extensaoLaudo, File diretorio) {
		try {
			FileUtils.forceMkdir(diretorio);
			
			FileAlterationObserver diretorioObserver = new FileAlterationObserver(diretorio, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return false;
					}
					
					return FilenameUtils.getExtension(pathname.getName()).toUpperCase().equals(extensaoLaudo);
				}
			});
			
			// The listener gets the type, such as "BINC", not the report extension, and uses it to
			// rebuild the exam's file name.
			diretorioObserver.addListener(new LaudoListener(extensao.getTipo()));
			alterationMonitor.addObserver(diretorioObserver);
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Inner class, so it uses the outer name-normalising and cleanup methods; the monitor calls it
	 * on its own polling thread.
	 */
	public class LaudoListener implements FileAlterationListener {
		
		private FileFilter fileFilter;
		private String extensao;
		/**
		 * Counts poll cycles from 0 to 5, then resets.
		 */
		private int stage = 0;
		
		public LaudoListener(String extensao) {
			this.extensao = extensao;
		}
		
		public void onStart(FileAlterationObserver observer) {
			stage += 1;
			// With a 10000 ms poll, the rescan happens every 50 s, which catches files skipped
			// while the GUI was hidden or the server disabled.
			if(stage == 5) {
				this.fileFilter = observer.getFileFilter();
				// listFiles returns null if the folder cannot be read, which the next check allows
				// for.
				File[] arquivos = observer.getDirectory().listFiles(observer.getFileFilter());
				
				if (arquivos != null) {
					for (File file : arquivos) {
						onFileCreate(file);
					}
				}
				
				stage = 0;
			}
		}
		
		public void onDirectoryCreate(File directory) {}
		public void onDirectoryChange(File directory) {}
		public void onDirectoryDelete(File directory) {}
		
		public void onFileCreate(File file) {
			try {
				ThunderaGUI gui = ThunderaGUI.getInstance();
				
				if(ThunderaAsync.isShutdown()) {
					return;
				}
				
				// Otherwise the file stays in place and a later rescan or change event retries it.
				if (gui.isShowing() && SessionUtil.isEnabledServer()) {
					if(file.canRead() && file.canWrite()) {
						// Blocks the monitor's polling thread for one second before the file is
						// used.
						Thread.sleep(1000L);
						
						ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
						LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
						CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
						Central central = centralRepositorio.buscaCentral();
						File diretorioLaudo = new File(central.getThunderaLaudos());
						FileUtils.forceMkdir(diretorioLaudo);
						
						// For example, "exam_01-a b.pdf" with type BINC becomes "exam_01-a
						// b.BINC", then "EXAM01AB.BINC" after adjustment.
						String arquivo = FilenameUtils.getBaseName(file.getName()) + "." + this.extensao;
						String arquivoAjustado = ajustaNomeDoArquivo(arquivo);
						Exame exame = exameRepositorio.exameEmAnaliseExistePorArquivoTratado(arquivoAjustado);
						
						// TEM UM EXAME COM ARQUIVO DIFERENTE COM MESMO NOME (REMOVULAR ARQUIVO)
						if (exame != null && !arquivo.equals(exame.getArquivo())) {
							// Takes the exam's base name but keeps the report's extension: exam
							// "Exam_01.BINC" and report "exam01.pdf" give "Exam_01.pdf". If the
							// rename fails, nothing else happens.
							File rename = new File(file.getParent(), FilenameUtils.getBaseName(exame.getArquivo()) + "." + FilenameUtils.getExtension(file.getName()));
							if (!file.renameTo(rename)) {
								return;
							}
							file = rename;
						}
						
						// CASO TENHA REMOVULADO O ARQUIVO OU O LAUDO ENCONTRADO SEJA IGUAL A EXAME EM ANALISE
						if (exame != null) {
							// The exam must be open as a panel in the GUI; if it is not, the
							// report is left untouched.
							PainelExame painel = gui.findByUuid(exame.getUuid());
							
							if (painel != null) {
								painel.updateState(StatusExame.AGUARDANDO_ENVIO_LAUDO);
								
								// Both updates are always attempted, and the file moves only when
								// both succeed.
								boolean[] resultado = new boolean[2];
								resultado[0] = exameRepositorio.updateStatus(exame.getId(), StatusExame.AGUARDANDO_ENVIO_LAUDO.name());
								resultado[1] = exameRepositorio.finalizar(exame.getId(), true);
								
								if (resultado[0] && resultado[1]) {
									File temp = new File(diretorioLaudo, file.getName());

									// Removes a same-named report first, because
									// moveFileToDirectory fails when the destination already
									// exists.
									if(temp.exists()) {
										temp.delete();
									}
									
									FileUtils.moveFileToDirectory(file, diretorioLaudo, true);
									// From here on, file refers to the moved copy, whose name the
									// Laudo stores.
									file = temp;
									
									Laudo newLaudo = new Laudo();
									newLaudo.setArquivo(file.getName());
									newLaudo.setUpload(new Date());
									newLaudo.setVisualizado(false);
									newLaudo.setExame(exame);
									
									laudoRepositorio.salvarOuAtualizar(newLaudo);
									
									ExameQueue.getInstance().add(exame);
									
									// Passes the type, so cleanup runs only for BINC reports.
									removeArquivoTriangulacao(exame, this.extensao);
								}
							}
							
						}
					}
				}
			}
			catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		
		public void onFileChange(File file) {
			// the filter is only captured on the fifth poll cycle
			boolean accept = this.fileFilter != null && this.fileFilter.accept(file);
			
			if (accept) {
				// A modified report that passes the filter is handled the same way as a new one.
				onFileCreate(file);
			}
		}
		
		public void onFileDelete(File file) {}

		public void onStop(FileAlterationObserver observer) {}
		
	}
	
	/**
	 * Upper-cases the name and removes whitespace, underscores and hyphens: "Exam_01-a b.BINC"
	 * gives "EXAM01AB.BINC". On failure, whatever was already done is returned.
	 */
	private String ajustaNomeDoArquivo(String arquivo) {
		try {
			arquivo = arquivo.toUpperCase();
			arquivo = StringUtils.deleteWhitespace(arquivo);
			arquivo = StringUtils.remove(arquivo, "_");	
			arquivo = StringUtils.remove(arquivo, "-");
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return arquivo;
	}
	
	/**
	 * Acts only for BINC. The triangulation record is deleted only when its EHE file existed and
	 * could be deleted. The exam's .BIN is found by replacing "BINC" with "BIN" in its name.
	 */
	private void removeArquivoTriangulacao(Exame exame, String extensao) {
		try {
			if(extensao.equals("BINC")) {
				CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
				Central central = centralRepositorio.buscaCentral();
				central.apply();
				
				ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);
				// When no triangulation record exists, only the BIN file is removed.
				ExameTriangulacao exameTriangulacao = exameTriangulacaoRepositorio.buscaExameTriangulacaoPorExame(exame);

				if(exameTriangulacao != null) {
					File fileEHE = new File(central.getNomadEHE(), exameTriangulacao.getArquivo());
					
					if(fileEHE.exists() && fileEHE.delete()) {
						exameTriangulacaoRepositorio.delete(exame);
					}
				}
				
				File arquivoBin = new File(central.getNomadExames(), exame.getArquivo().replace("BINC", "BIN"));
				
				// The result of delete is not checked.
				if(arquivoBin.exists()) {
					arquivoBin.delete();
				}
			}
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
}
