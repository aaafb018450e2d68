/*
 * Reconciles the exams held in this central with the server. A run proceeds only if some panel is
 * in an analysis-related state. It sends the UUIDs of local ECG exams under analysis and reads
 * back a JSON list of ChecklistCentral, then walks every non-local panel. An exam the server lists
 * with status 8 or 9 is deleted locally and its panel removed. An exam missing from a non-empty
 * server list whose processing folder lacks two matching report files has a miss counter raised,
 * and after repeated misses it is marked EXAME_REDISPONIBILIZADO. A redisponibilized exam that
 * appears in the server list again is forced back through DownloadExameTask.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.carregamento.bean.ChecklistCentral;
import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.painel.task.DownloadExameTask;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.ExamesEmAnaliseHttpRequest;
import br.ind.micromed.thundera.http.request.ExamesEmAnaliseHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.ExamesEmAnaliseHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ExamesBaixadosRunnable implements Runnable {

	@Override
	public void run() {

		try {
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			if(ThunderaAsync.isShutdown()) return;

			// This early-return set includes EXAME_REDISPONIBILIZADO, so redisponibilized panels
			// alone still trigger the server query that can restore them.
			StatusExame[] status = {
				StatusExame.EXAME_EM_ANALISE, 
				StatusExame.DISPONIVEL_INTERPRETACAO,
				StatusExame.EXAME_REDISPONIBILIZADO,
				StatusExame.EXAME_TRIANGULACAO
			};
			
			if(gui.paineis(status).isEmpty()) return;
			
			if (gui.isShowing() && SessionUtil.isEnabledServer()) {

				// A null result, after three failed attempts or an error, or an empty string skips
				// reconciliation for this run.
				String json = examsInAnalysis(gui);
				if (json != null && !json.isEmpty()) {

					List<ChecklistCentral> checklists = convert(json);
					examesBaixadosParaCentral(checklists, gui);
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private String examsInAnalysis(ThunderaGUI gui) {
		try {

			Session session = Session.getInstance();

			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, session.getUuid());
			param.put(KeyParam.PONTO, "central");
			param.put(KeyParam.LOCALIDADE, session.getLocalidade());
			// Sent as a JSON array of UUIDs; emAnaliseLocal falls back to "[]" when no exam
			// qualifies or on error.
			param.put(KeyParam.EXAMES, emAnaliseLocal(gui));

			ExamesEmAnaliseHttpRequest request = SpringIoC.inject(ExamesEmAnaliseHttpRequest.class);

			// Returns the JSON string from the first response with HABILITADO true, after at most
			// three attempts, and otherwise null.
			for (int tentativa = 0; tentativa < 3; tentativa++) {
				ThunderaLog.debug("Tentativa " + (tentativa + 1)
						+ " de buscar exames em análise");
				Map<KeyResponse, Object> response = request.doRequest(param);

				if (!response.isEmpty()) {

					boolean habilitado = ((Boolean) response.get(KeyResponse.HABILITADO)).booleanValue();

					if (habilitado) {
						return (String) response.get(KeyResponse.JSON);
					}

				}

			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return null;

	}

	private List<ChecklistCentral> convert(String json) {
		List<ChecklistCentral> checklists = new ArrayList<ChecklistCentral>();
		try {
			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
			// If parsing fails, the exception is logged and the empty list assigned above is
			// returned.
			checklists = mapper.read(new TypeReference<List<ChecklistCentral>>() {}, json);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return checklists;
	}
	
	private void exameRemovido(PainelExame painel){
		
		try {
			
			int contador = painel.getQtdRedisponibilizado();
			
			// The counter is reset to 0 elsewhere whenever the exam is found again. The first
			// seven misses only increment it: for example, 6 becomes 7 and the method returns. The
			// next call, with 7, falls through and marks the exam EXAME_REDISPONIBILIZADO.
			if(contador < 7){
				
				contador++; 
				
				painel.setQtdRedisponibilizado(contador);
				
				return;
			}
		
			painel.removeListener();
			painel.isVisibleIcon(false);
			painel.updateState(StatusExame.EXAME_REDISPONIBILIZADO);
			painel.updateMensagem("");
			
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			
			Exame exame = repositorio.buscaExamePorUuid(painel.getUuid());
			
			repositorio.updateStatus(exame.getId(), 
					StatusExame.EXAME_REDISPONIBILIZADO.name());
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
	}

	private void examesBaixadosParaCentral(	List<ChecklistCentral> checklists, ThunderaGUI gui) {
		try {

			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);

			Central central = centralRepositorio.buscaCentral();

			central.apply();

			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			
			// EXAME_REDISPONIBILIZADO is left out here, so those exams skip this branch and reach
			// the else-if below.
			List<StatusExame> status = Arrays.asList(
				StatusExame.EXAME_EM_ANALISE, 
				StatusExame.DISPONIVEL_INTERPRETACAO,
				StatusExame.EXAME_TRIANGULACAO
			);
			
			List<PainelExame> paineis = gui.paineis();
			
			for (PainelExame painel : paineis) {

				// Clinic-local panels are never reconciled against the server.
				if(painel.isClinicaLocal()) continue;
				
				Exame exame = repositorio.buscaExamePorUuid(painel.getUuid());

				if (exame == null)
					continue;

				ChecklistCentral checklist = null;

				if (!checklists.isEmpty()) {

					for (ChecklistCentral check : checklists) {

						if (check.getUuid().equalsIgnoreCase(painel.getUuid())) {
							checklist = check;
							break;
						}

					}

				}

				// Both the stored status and the panel's displayed status must be in the list; a
				// mismatch sends the panel to the else-if.
				if (status.contains(StatusExame.valueOf(exame.getStatus())) &&
					status.contains(painel.getStatus()))
				{
					
					if (checklist != null &&
					   (checklist.getStatus() == 8 || checklist.getStatus() == 9) ) {
						// Exame tratado no servidor: remove da central

						boolean isDeleted = repositorio.delete(exame.getId());
						
						if(isDeleted){

							ThunderaLog.debug(String.format(
									"Exame [%s] foi laudado pelo Laudo Web.",
									exame.getArquivo()));
							
							ThunderaGUI.getInstance().delPainel(exame.getId());
						}
						
					} else {
						
						// A panel missing from a non-empty server list counts as a miss only when
						// its processing folder exists but holds fewer than two matching files. A
						// found checklist or an empty server list resets the counter instead.
						if(checklist == null && !checklists.isEmpty()){
							
							File processando = new File(central.getThunderaProcessando(), painel.getUuid());
							
							if(!processando.exists()){
								continue;
							}

							String basename = FilenameUtils.getBaseName(painel.getArquivo());
							// A file matches when its name contains the exam file's base name,
							// ignoring case.
							boolean existeLaudo = laudoExameExiste(processando, basename, 2);
							
							if(!existeLaudo){
								this.exameRemovido(painel);
							}
							
						} else {
							painel.setQtdRedisponibilizado(0);
						}
						
					}

				} else if(checklist != null && StatusExame.valueOf(exame.getStatus()) == StatusExame.EXAME_REDISPONIBILIZADO ){
					
					// The exam is in the server list again, so the counter is reset and
					// forcaDisponibilizacaoLaudo is called directly instead of submitting the task
					// to ThunderaAsync.
					painel.setQtdRedisponibilizado(0);
					DownloadExameTask task = new DownloadExameTask(painel);
					task.forcaDisponibilizacaoLaudo(exame);
				}
				
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private boolean laudoExameExiste(File diretorio, final String basename, final int qtd){
		
		try {
			
			File[] files = diretorio.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String lower = pathname.getName().toLowerCase();
					// Substring match ignoring case: for example, basename "abc" matches both
					// "ABC.pdf" and "xabc_1.xml".
					return lower.contains(basename.toLowerCase());
				}
			});
			
			// listFiles returns null for an unreadable or missing directory, which throws here and
			// yields false through the catch.
			return (files.length >= qtd);
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return false;
		
	}

	private String emAnaliseLocal(ThunderaGUI gui) {
		try {
			List<String> uuids = new ArrayList<String>();
			
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);

			List<PainelExame> paineis = gui.paineis();
			
			List<StatusExame> status = Arrays.asList(
				StatusExame.EXAME_EM_ANALISE, 
				StatusExame.DISPONIVEL_INTERPRETACAO
			);

			for(PainelExame painel : paineis){
				
				if(painel.isClinicaLocal()) continue;
				
				Exame exame = repositorio.buscaExamePorUuid(painel.getUuid());
				
				if(exame == null)
					continue;
				
				// Only ECG exams whose stored and displayed status are both EXAME_EM_ANALISE or
				// DISPONIVEL_INTERPRETACAO are reported to the server.
				if(status.contains(StatusExame.valueOf(exame.getStatus())) &&
				   status.contains(painel.getStatus()))
				{
					if (exame.getTipoExame().toLowerCase().equals("ecg")) {
						uuids.add(exame.getUuid());
					}
				}
			}
			
			if(!uuids.isEmpty()){
				// A new Jackson ObjectMapper serializes the UUIDs as a JSON array of strings.
				return new ObjectMapper()
						   .writeValueAsString(uuids);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return "[]";

	}

}
