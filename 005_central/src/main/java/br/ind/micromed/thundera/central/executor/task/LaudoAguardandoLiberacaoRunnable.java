/*
 * Polls the server for checklists of exams whose reports await release and reconciles them with
 * the exam panels shown in the GUI. run checks its guard conditions, examsInAnalysis fetches the
 * JSON, convert parses it into ChecklistCentral objects, and laudosAguardandoLiberacao walks the
 * panels. A panel absent from a non-empty server list is counted as a miss, and on the third
 * consecutive miss its exam is set to LAUDO_ENVIADO and the panel is removed. A checklist carrying
 * a justification moves the exam to REFAZER_LAUDO. Exceptions are logged and swallowed at each
 * level.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.carregamento.bean.ChecklistCentral;
import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.LaudoAguardandoLiberacaoHttpRequest;
import br.ind.micromed.thundera.http.request.LaudoAguardandoLiberacaoHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.LaudoAguardandoLiberacaoHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;

public class LaudoAguardandoLiberacaoRunnable implements Runnable{

	@Override
	public void run() {

		try {

			ThunderaGUI gui = ThunderaGUI.getInstance();

			if (ThunderaAsync.isShutdown())
				return;


			// The server is only queried while at least one panel is in one of these two states.
			StatusExame[] status = { StatusExame.LAUDO_AGUARDANDO_LIBERACAO, StatusExame.REFAZER_LAUDO };
			
			if (gui.paineis(status).isEmpty())
				return;

			if (!gui.isShowing())
				return;

			if (!SessionUtil.isEnabledServer())
				return;

			// Null or empty means every attempt failed, the server reported the feature disabled,
			// or the request threw.
			String json = examsInAnalysis();

			if (json == null || json.isEmpty())
				return;

			List<ChecklistCentral> checklists = convert(json);

			laudosAguardandoLiberacao(checklists, gui);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private String examsInAnalysis() {

		try {

			Session session = Session.getInstance();

			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, session.getUuid());
			param.put(KeyParam.LOCALIDADE, session.getLocalidade());

			LaudoAguardandoLiberacaoHttpRequest request = SpringIoC.inject(LaudoAguardandoLiberacaoHttpRequest.class);
			
			int count = 0;
			
			// Up to three attempts are made. An empty response and a response with HABILITADO
			// false both use up an attempt. An exception from doRequest ends all attempts at once,
			// because the catch is outside the loop.
			while (count < 3) {
				
				ThunderaLog.debug("Tentativa " + (count + 1) + " de buscar laudos aguardando liberação");
				
				Map<KeyResponse, Object> response = request.doRequest(param);

				if (!response.isEmpty()) {

					boolean habilitado = (Boolean) response.get(KeyResponse.HABILITADO);

					if (habilitado)
						return (String) response.get(KeyResponse.JSON);
				}
	
				count++;				
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return null;

	}

	/**
	 * If reading throws, the empty list built here is returned, and the caller then removes no
	 * panels in that cycle.
	 */
	private List<ChecklistCentral> convert(String json) {

		List<ChecklistCentral> checklists = new ArrayList<ChecklistCentral>();

		try {

			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

			checklists = mapper.read(new TypeReference<List<ChecklistCentral>>() {
			}, json);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return checklists;
	}

	/**
	 * Removal is delayed by a miss counter. Starting at 0, the first miss sets it to 1 and the
	 * second to 2. The third miss finds 2, which is not below 2, and removes the exam.
	 */
	private void removeExame(PainelExame painel) {

		try {

			int contador = painel.getQtdRedisponibilizado();

			if (contador < 2) {
				contador++;

				painel.setQtdRedisponibilizado(contador);

				return;
			}

			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);

			Exame exame = repositorio.buscaExamePorUuid(painel.getUuid());

			// The local status is changed before the panel's listener and display are dropped.
			repositorio.updateStatus(exame.getId(), StatusExame.LAUDO_ENVIADO.name());

			painel.removeListener();

			ThunderaGUI.getInstance().delPainel(exame.getId());

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private void laudosAguardandoLiberacao(List<ChecklistCentral> checklists, ThunderaGUI gui) {

		try {

			Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();

			central.apply();

			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);

			LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);

			List<StatusExame> status = Arrays.asList(new StatusExame[] { StatusExame.LAUDO_AGUARDANDO_LIBERACAO, StatusExame.REFAZER_LAUDO });

			// Every panel is visited, not only those in the two handled states. Those in other
			// states are skipped further down.
			List<PainelExame> paineis = gui.paineis();

			for (PainelExame painel : paineis) {

				if (painel.isClinicaLocal())
					continue;

				Exame exame = exameRepositorio.buscaExamePorUuid(painel.getUuid());

				if (exame == null)
					continue;

				ChecklistCentral checklist = null;

				if (!checklists.isEmpty()) {

					for (ChecklistCentral check : checklists) {

						// The first checklist whose uuid matches the panel's, ignoring case, wins.
						if (check.getUuid().equalsIgnoreCase(painel.getUuid())) {
							checklist = check;
							break;
						}
					}
				}

				if (!status.contains(painel.getStatus()))
					continue;

				// A panel is only treated as missing when the server returned at least one
				// checklist, so an empty list never removes anything.
				if (checklist == null && !checklists.isEmpty()) {
					removeExame(painel);
					continue;
				}

				// Any panel still listed, or any panel in a cycle with an empty list, restarts its
				// miss count.
				painel.setQtdRedisponibilizado(0);

				if (checklist != null && !StringUtils.isEmpty(checklist.getJustificativa())) {

					exameRepositorio.updateStatus(exame.getId(), StatusExame.REFAZER_LAUDO.name());

					laudoRepositorio.addJustificativa(exame.getId(), checklist.getJustificativa());
					
					// The repository keeps the full justification. The panel shows at most its
					// first 60 characters, so a 75-character text is cut to 60.
					String justificativa = checklist.getJustificativa().length() > 60 ? checklist.getJustificativa().substring(0, 60) : checklist.getJustificativa();
					
					painel.repetirLaudo(justificativa);
					painel.updateState(StatusExame.REFAZER_LAUDO);
					painel.setArquivo(exame.getArquivo());
				}

			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

	}

}
