/*
 * Watches a report folder for PDF files. For each file that matches a stored exam, it moves or
 * copies the file into the application's PDF folder, marks the exam as reported and finalises its
 * DICOM worklist entry. start loads the NomadX settings, builds a monitor that polls every second
 * with one observer whose LaudoListener does the work, and starts it; stop halts the monitor. The
 * listener rescans the whole folder on the first poll and then once every 31 polls, and it also
 * reprocesses any changed PDF.
 */
package br.ind.micromed.nomadx.executores.observer;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.util.AdicionaLogotipoLaudoPDF;
import br.ind.micromed.nomadx.util.EditaLaudoPDF;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
public class LaudoObserverImpl implements ObserverFile {
	
	/**
	 * Created in start; it stays null if start fails before that point, which is why stop checks
	 * for null.
	 */
	private FileAlterationMonitor alterationMonitor;
	
	@Override
	public void start() {
		try{
			NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
			NomadX nomadX = nomadXRepositorio.buscaNomadX();
			nomadX.apply();
			// A poll interval of 1000 ms makes the observer check the folder once per second.
			alterationMonitor = new FileAlterationMonitor(1000);
			// The observer is added before the monitor starts, so the first poll already includes
			// it.
			criaFileObserverPdf(nomadX);
			alterationMonitor.start();
		} catch (Exception ex){
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void stop() {
		if(alterationMonitor != null){
			try{
				alterationMonitor.stop();
			} catch(Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
	}
	
	private void criaFileObserverPdf(NomadX nomadX){
		try{
			File directory = null;
			// Local mode reads reports from a Laudos folder under the app's nomad path; any other
			// mode uses the configured report folder.
			ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
			if(modoTrabalho.isLocal()){
				directory = new File(nomadX.getNomad(), "Laudos");
			} else {
				directory = new File(nomadX.getPastaLaudo());
			}
			// The filter accepts any name ending in pdf in any case, so both report.pdf and
			// REPORT.PDF pass.
			FileAlterationObserver observer = new FileAlterationObserver(directory, new FileFilter() {
				public boolean accept(File pathname) {
					// aceita qualquer arquivo pdf
					return pathname.getName().toLowerCase().endsWith("pdf");
				}
			});
			observer.addListener(new LaudoListener(nomadX));
			alterationMonitor.addObserver(observer);
		} catch(Exception ex){
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	class LaudoListener implements FileAlterationListener {
		
		private NomadX nomadX;
		private FileFilter fileFilter;
		/**
		 * Counts polls since the last full rescan; starting at 30 forces a rescan on the very
		 * first poll.
		 */
		private int timeOut = 30;
		private ExameRepositorio exameRepositorio;
		private WorklistDicomRepositorio worklistDicomRepositorio;
		
		public LaudoListener(NomadX nomadX) {
			this.nomadX = nomadX;
			exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
		}

		@Override
		public void onStart(FileAlterationObserver observer) {
			// Keeps the observer's filter so onFileChange can apply the same PDF test.
			fileFilter = observer.getFileFilter();
			// The whole folder is rescanned when the counter reaches 30, and the counter then
			// resets to 0. That is the first poll and then every 31 polls, about every 31 s at the
			// 1 s interval, so PDFs that earlier stopped early are tried again.
			if(timeOut == 30){
				File[] files = observer.getDirectory().listFiles(fileFilter);
				if(files != null){
					for(File file : files){
						onFileCreate(file);
					}
				}
				timeOut = 0;
			} else {
				timeOut++;
			}
		}
		
		@Override
		public void onDirectoryCreate(File directory) { }

		@Override
		public void onDirectoryChange(File directory) { }

		@Override
		public void onDirectoryDelete(File directory) { }

		@Override
		public void onFileCreate(File file) {
			try{
				// Builds the exam data file name from the PDF base name: laudo123.pdf gives
				// laudo123.BINC.
				String binc = FilenameUtils.getBaseName(file.getName())+".BINC".toUpperCase();
				// The exam is looked up by the adjusted name, while the raw name is compared below
				// with the name stored on the exam.
				String arquivoAjustado = ProgramacaoExameUtil.ajustaNomeDoArquivo(binc);
				Exame exame = exameRepositorio.buscaExamePorArquivo(arquivoAjustado);
				// A PDF that matches no exam is ignored and left in place.
				if(exame == null){
					return;
				}
				// When the stored name differs, the report is first copied next to itself under
				// the exam's base name, and the work goes on with that copy. If that name already
				// exists, nothing more is done here.
				if(!binc.equalsIgnoreCase(exame.getArquivo())){
					File newFile = ajustaNomeArquivoThunderaRemoto(file, exame.getArquivo());
					if(newFile == null){
						return;
					}
					file = newFile;
				}
				// The target is the app PDF folder plus the upper-cased name; any existing file
				// there has already been deleted.
				File output = caminhoArquivoPdf(file.getName());
				if(output == null){
					return;
				}
				ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
				// In local mode the source is deleted only once a non-empty output exists, so a
				// failed write leaves the source for the next rescan.
				if(modoTrabalho.isLocal()){
					// copiar laudo para dentro da pasta do app
					adicionaLogotipoLaudo(output, FileUtils.readFileToByteArray(file));
					if(output.exists() && output.length() > 0){
						FileUtils.deleteQuietly(file);
					}
				} else {
					// copiar laudo para a pasta de PDFs do NomadX
					FileUtils.copyFile(file, output, true);
				}
				// A missing or empty output stops here, so the exam is not marked as reported.
				if(!output.exists() || output.length() <= 0){
					return;
				}
				ThunderaLog.info("O laudo está disponível para visualização: "+output.getName());
				exame.setFinalizado(false);
				exame.setTemLaudo(true);
				exame.setViuLaudo(false);
				exame.setStatusExame(StatusExame.LAUDADO);
				exameRepositorio.salvarOuAtualizar(exame);
				// atualizar a idade no laudo
				EditaLaudoPDF editaLaudoPDF = new EditaLaudoPDF();
				// The birth date must be in dd/MM/yyyy form; a parse failure reaches the catch
				// after the exam has already been saved.
				editaLaudoPDF.editaIdadeLaudoPdf(output, DateUtils.parseDate(exame.getDataNascimento(), "dd/MM/yyyy"));
				if(exame.getWorklistDicom() != null){
					// buscar a worklist pelo id do banco
					WorklistDicom worklistDicom = worklistDicomRepositorio.buscaWorklist(exame.getWorklistDicom().getId());
					worklistDicom.setFinalized(true);
					worklistDicomRepositorio.salvarOuAtualizar(worklistDicom);
				}
			} catch(Exception ex){
				// Every failure in this path is logged and not rethrown.
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}

		@Override
		public void onFileChange(File file) {
			// Runs the whole create path again for a changed PDF; because the target is deleted
			// first, the new report replaces the earlier output.
			if(fileFilter.accept(file)){
				onFileCreate(file);
			}
		}

		@Override
		public void onFileDelete(File file) { }

		@Override
		public void onStop(FileAlterationObserver observer) { }
		
		/**
		 * Returns a copy of the report named after the exam's stored file but with the report's
		 * own extension, e.g. LAUDO_1.BINC with x.pdf gives LAUDO_1.pdf. Returns null when that
		 * name already exists, when the copy is empty, or when copying fails.
		 */
		private File ajustaNomeArquivoThunderaRemoto(File laudo, String arquivo){
			try{
				String newName = FilenameUtils.getBaseName(arquivo)+"."+FilenameUtils.getExtension(laudo.getName());
				File newFile = new File(laudo.getParentFile(), newName);
				if(newFile.exists()){
					return null;
				}
				FileUtils.copyFile(laudo, newFile);
				if(!newFile.exists() || newFile.length() <= 0){
					return null;
				}
				return newFile;
			} catch (Exception ex){
				ThunderaLog.error(ex.getMessage(), ex);
				return null;
			}
		}
		
		/**
		 * Creates the PDF folder if needed and deletes any file already there under the
		 * upper-cased name. Returns null only on an exception.
		 */
		private File caminhoArquivoPdf(String arquivo){
			try{
				File output = new File(nomadX.getNomadxPdf());
				if(!output.exists()){
					output.mkdirs();
				}
				output = new File(output, arquivo.toUpperCase());
				FileUtils.deleteQuietly(output);
				return output;
			} catch (Exception ex){
				ThunderaLog.error(ex.getMessage(), ex);
			}
			return null;
		}
		
		/**
		 * Writes the report with the first logo found among holter.png, .jpg, .jpeg and .bmp under
		 * ./database/logo/. With no logo, or when stamping returns false, the raw bytes are
		 * written unchanged. An exception while stamping is only logged, so the caller finds no
		 * output and stops.
		 */
		private void adicionaLogotipoLaudo(File laudo, byte[] conteudo){
			try{
				File logotipo = null;
				String[] extensoes = { ".png", ".jpg", ".jpeg", ".bmp" };
				for(String extensao : extensoes){
					logotipo = new File(String.format("%s%s%s", "./database/logo/", "holter", extensao));
					if(logotipo.exists()){
						break;
					}
				}
				if(logotipo == null || !logotipo.exists()){
					FileUtils.writeByteArrayToFile(laudo, conteudo);
				} else {
					File image = logotipo;
					try{
						AdicionaLogotipoLaudoPDF logotipoLaudoPDF = SpringIoC.inject(AdicionaLogotipoLaudoPDF.class);
						if(!logotipoLaudoPDF.adicionaLogotipo(laudo, conteudo, image)){
							// algum problema ao tentar editar. Por via das dúvidas, o laudo será salvo da forma recebida.
							FileUtils.writeByteArrayToFile(laudo, conteudo);
						}
					} catch (Exception ex){
						ThunderaLog.error(ex.getMessage(), ex);
					}
				}
			} catch (Exception ex){
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}

	}

}
