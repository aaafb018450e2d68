/*
 * Refreshes the DICOM window on each scheduled run. Exams without a worklist become synthetic
 * rows, are merged by study instance with worklists from the last 24 hours, and go to the exam
 * panel; every third counted run the worklist panel also reloads. It then looks in the report
 * folder chosen at construction for PDFs of exams that have no file yet, and records each one it
 * finds on its exam.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AtualizaExameDicomRunnable implements Runnable {

	/**
	 * Counts runs that reached the GUI. Starting at 0, it reads 3 at the start of the fourth run,
	 * which resets it and reloads the worklist, so reloads happen on runs 4, 7, 10 and so on.
	 */
	private int sleepAtualizaDicom = 0;
	
	private File directory;
	
	public AtualizaExameDicomRunnable() {
		
		NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
		
		NomadX nomadX = nomadXRepositorio.buscaNomadX();
		nomadX.apply();
		
		ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
		
		// Local mode uses the Laudos subfolder of the configured NomadX path; any other mode uses
		// the configured report folder directly.
		if (modoTrabalho.isLocal()) {
			directory = new File(nomadX.getNomad(), "Laudos");
		} else {
			directory = new File(nomadX.getPastaLaudo());
		}
		
	}

	@Override
	public void run() {
		try {
			
			if (ThunderaAsync.isShutdown()) {
				return;
			}
			
			NomadXDicomGUI gui = NomadXDicomGUI.getInstance();
			if (gui == null || !gui.isShowing()) {
				return;
			}
			
			if (sleepAtualizaDicom == 3) { // Atualiza a worklist a cada 3 execuções
				sleepAtualizaDicom = 0;
				gui.getjPanelWorklistDicom().atualizaTabela(null);
			}
			
			// Runs that stop early on shutdown or a hidden window never get here, so the counter
			// only moves while the window is visible.
			sleepAtualizaDicom++;
			
			gui.getjPanelExameDicom().atualizaTabela(carregaExames());
			
			// The report check gets its own freshly loaded map, not the one just shown.
			verificaLaudosDisponiveis(carregaExames());
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private Map<String, WorklistDicom> carregaExames() {
		
		// Exams without a worklist are inserted first. A worklist with the same study instance
		// would replace that value but keep its position. On any failure the partly filled map is
		// returned.
		Map<String, WorklistDicom> worklists = new LinkedHashMap<>();
		
		try {
			
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
			
			List<Exame> exames = exameRepositorio.buscaTodosSemWorklist();
			for (Exame exame : exames) {
				WorklistDicom worklistDicom = convertExameParaWorklist(exame);
				if (worklistDicom != null) {
					worklists.put(worklistDicom.getStudyInstance(), worklistDicom);					
				}
			}
			
			List<WorklistDicom> worklistDicoms = worklistDicomRepositorio.buscaWorklists24Hs();
			for (WorklistDicom worklistDicom : worklistDicoms) {
				
				Exame exame = exameRepositorio.buscaExamePorWorklist(worklistDicom.getId());
				if (exame != null) {
					worklistDicom.setStatusExame(exame.getStatusExame());
				}
				
				worklists.put(worklistDicom.getStudyInstance(), worklistDicom);
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
			
		return worklists;
	}
	
	private void verificaLaudosDisponiveis(Map<String, WorklistDicom> worklists) {
		try {
			
			if (worklists == null || worklists.size() == 0) {
				return;
			}
			
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			
			Exame exame;
			for (WorklistDicom worklistDicom : worklists.values()) {
				
				// Entries built from exams without a worklist carry the exam id, not a worklist id.
				if (StringUtils.startsWith(worklistDicom.getStudyInstance(), "[sem worklist] ")) {
					continue;
				}
				
				exame = exameRepositorio.buscaExamePorWorklist(worklistDicom.getId());
				
				// Only exams with no file recorded are checked, so once a PDF is found the exam is
				// skipped on later runs.
				if (exame != null && StringUtils.isEmpty(exame.getArquivo())) {
				
					String arquivo = ProgramacaoExameUtil.montaNomeArquivo(exame);				
					// The PDF is looked up under the generated name with every BINC replaced by
					// PDF, so name.BINC becomes name.PDF; the exam still stores the BINC name,
					// while its size comes from the PDF.
					File pdf = new File(directory, arquivo.replace("BINC", "PDF"));
					
					if (pdf.exists()) {
						
						exame.setArquivo(arquivo);
						exame.setProcessado(new Date());
						exame.setNsEquipamento("3A-00000");
						exame.setTamanhoExame(pdf.length());

						exame.setWorklistDicom(worklistDicom);

						exameRepositorio.salvarOuAtualizar(exame);
					}
				}
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private WorklistDicom convertExameParaWorklist(Exame exame) {
		
		WorklistDicom worklistDicom = null;
		
		try {
			// Exam dates are accepted with or without seconds, so a time of 14:30 yields startTime
			// 143000. A parse failure, a null field or an empty sex ends in the catch, and the
			// exam is left out of the map.
			Date dataExame = DateUtils.parseDate(exame.getDataExame(), "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss");
			Date dataNascimento = DateUtils.parseDate(exame.getDataNascimento(), "dd/MM/yyyy");
			
			// Takes the part of the UUID before the first dash, so 1a2b3c4d-... gives "[sem
			// worklist] 1a2b3c4d"; the report check skips rows by this prefix.
			String studyInstance = "[sem worklist] " + exame.getUuid().split("-")[0];
			
			worklistDicom = new WorklistDicom();
			worklistDicom.setId(exame.getId());
			worklistDicom.setStudyInstance(studyInstance);
			worklistDicom.setPatientId("00000");
			worklistDicom.setPatientName(exame.getPaciente());
			worklistDicom.setPatientSex(exame.getSexo().substring(0, 1));
			worklistDicom.setPatientBirthday(DateFormatUtils.format(dataNascimento, "yyyyMMdd"));			
			worklistDicom.setClinicalRecord("--");
			worklistDicom.setModality("--");
			worklistDicom.setStartDate(DateFormatUtils.format(dataExame, "yyyyMMdd"));
			worklistDicom.setStartTime(DateFormatUtils.format(dataExame, "HHmmss"));
			worklistDicom.setAccessionNumber("--");
			worklistDicom.setFinalized(exame.isTemLaudo());
			worklistDicom.setSendPacs(false);
			worklistDicom.setStatusExame(exame.getStatusExame());		

		} catch (Exception ex) {
			worklistDicom = null;
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return worklistDicom;
	}
}
