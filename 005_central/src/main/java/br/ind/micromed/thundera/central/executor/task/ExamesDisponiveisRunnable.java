/*
 * Polls the server for exams available for reporting and shows each one as a download panel in the
 * GUI. Each run builds a comma-separated list of enabled extension types, once per instance. It
 * then requests the available-exam JSON, converts it to ChecklistRemoto objects, and adds a
 * PainelExame for each enabled checklist whose uuid has no panel yet. Finally obsolete removes
 * waiting panels (EXAME_PARA_BAIXAR) that the latest response no longer lists or enables. When the
 * GUI is hidden, the server is disabled or no JSON arrives, it removes every waiting panel.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.carregamento.bean.ChecklistRemoto;
import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.painel.PainelExame.Key;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.ExamesDisponivelLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.ExamesDisponivelLaudoHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.ExamesDisponivelLaudoHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.key.UniqueKeyGenerator;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;
import br.ind.micromed.thundera.util.sound.AvisoSonoro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.type.TypeReference;

public class ExamesDisponiveisRunnable implements Runnable {
	
	/**
	 * Computed on the first run and reused by later runs of the same instance, so extensions
	 * registered afterwards are not sent by this instance.
	 */
	private String tipos;
	
	@Override
	public void run() {
		try {
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			Session session = Session.getInstance();
			
			if(ThunderaAsync.isShutdown()) {
				return;
			}
			
			if(tipos == null) {
				
				List<Extensao> extensoes = SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas();
				
				List<String> list = new ArrayList<String>();
				
				for(Extensao ext : extensoes) {
					list.add(ext.getTipo());
				}
				
				// List.toString gives "[WXML, HMXML]"; stripping brackets and spaces leaves
				// "WXML,HMXML", the format sent as the TIPOS parameter.
				tipos = list.toString().replace("[", "").replace("]", "").replace(" ", "");
				
				// For an analyst the WXML type is dropped. "WXML,HMXML" and "HMXML,WXML" both
				// become "HMXML". When WXML is the only type, the list is replaced by "XYZ"
				// instead of being left empty.
				if(session.isAnalista()) {
					
					if(tipos.equals("WXML")) {
						
						tipos = "XYZ";
					
					} else {
						
						tipos = tipos.replace(",WXML", "").replace("WXML,", "");
					}
				}
			}
			
			if(gui.isShowing() && SessionUtil.isEnabledServer()) {
				
				String json = this.examsAvailableReport();
				
				// No usable response counts as an empty list of available exams, so every panel
				// still waiting for download is cleared.
				if(json == null || json.isEmpty()) {
					
					this.obsolete(null);
				
				} 
				
				else {
					
					List<ChecklistRemoto> checklists = this.convert(json);
					
					Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
					
					for(ChecklistRemoto checklist : checklists) {
						
						if(!this.habilitado(checklist)) {
							continue;
						}
						
						// Checklists that already have a panel are skipped, so repeated polls
						// never duplicate a panel.
						PainelExame painel = gui.findByUuid(checklist.getUuid());
						
						if(painel != null) {
							continue;
						}
						
						painel = this.bind(checklist);
						painel.isDownload(true);
						painel.setArquivo(checklist.getArquivo());
						
						// Runs after setArquivo, because the automatic flag is chosen from the
						// panel's file extension.
						this.verifyAutomaticDownload(painel);
						
						gui.addPainel(painel, painel.getKey());
						
						// The sound plays once for each newly added panel, not once per poll.
						if(central.isAvisoSonoro()) {
							
							SpringIoC.inject(AvisoSonoro.class).play();
						}
					}
					
					// Called after the additions, so panels created in this pass are matched
					// against the same list and kept.
					this.obsolete(checklists);
				}
				
			}
			
			else {
				
				this.obsolete(null);
			}
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Sends session URL, uuid, build, mac and the type list, making up to three attempts. It
	 * returns the JSON of the first non-empty response whose HABILITADO flag is true. It returns
	 * null after three failed attempts, or when any step throws, including a response that lacks
	 * HABILITADO and fails to unbox.
	 */
	private String examsAvailableReport() {
		try {
			
			Session session = Session.getInstance();
			
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, session.getUuid());
			param.put(KeyParam.BUILD, Session.build);
			param.put(KeyParam.MAC, Session.mac);
			param.put(KeyParam.TIPOS, this.tipos);
			
			ExamesDisponivelLaudoHttpRequest request = SpringIoC.inject(ExamesDisponivelLaudoHttpRequest.class);
			
			for(int step = 0; step < 3; step++) { 
				
				ThunderaLog.debug("Tentativa " + (step + 1) + " de buscar exames disponíveis para Laudo");
				
				Map<KeyResponse, Object> response = request.doRequest(param);
				
				if(!response.isEmpty()) {
					
					boolean habilitado = (Boolean) response.get(KeyResponse.HABILITADO);
					
					if(habilitado) {
						
						return (String) response.get(KeyResponse.JSON);
					}
				}
			}
			
			return null;
		
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			
			return null;
		}
	}
	
	/**
	 * A parse failure is logged and yields an empty list. run then adds nothing, and obsolete
	 * removes every waiting panel.
	 */
	@SuppressWarnings("unchecked")
	private List<ChecklistRemoto> convert(String json) {
		
		List<ChecklistRemoto> checklists = new ArrayList<ChecklistRemoto>();
		
		try {
			
			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
			
			checklists = (List<ChecklistRemoto>) mapper.read(new TypeReference<List<ChecklistRemoto>>(){}, json);
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return checklists;
	}
	
	/**
	 * Triangulation exams need a reviewer credential. Otherwise the checklist is enabled only when
	 * its file extension matches a registered type, ignoring case: "exame.wxml" gives "WXML". With
	 * no registered extensions every checklist is rejected, and so is any failure.
	 */
	private boolean habilitado(ChecklistRemoto checklist) {
		
		try {
			
			Session session = Session.getInstance();
			
			if(checklist.isTriangulacao() && !session.isCredencialRevisora()) {
				return false;
			}
			
			List<Extensao> extensoes = SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas();
			
			if(!extensoes.isEmpty()) {
				
				String extensao = FilenameUtils.getExtension(checklist.getArquivo()).toUpperCase();
				
				for(Extensao ext : extensoes) {
					
					if(ext.getTipo().equalsIgnoreCase(extensao)) {
						
						return true;
					}
				}
			}
			
			return false;
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			
			return false;
		}
	}
	
	/**
	 * Builds the panel's display map and returns it in state EXAME_PARA_BAIXAR under a fresh
	 * unique key. It returns null if any step throws.
	 */
	private PainelExame bind(ChecklistRemoto checklist) {
		
		try {
			
			Map<Key, Object> map = new HashMap<Key, Object>();
			
			map.put(Key.PACIENTE, checklist.getPaciente());
			
			String tipo = checklist.getTipoExame();
			
			// Emergencies get a suffix on the type, e.g. "ECG" becomes "ECG - Emergência".
			tipo = checklist.isEmergencia() ? String.format("%s - %s", tipo, "Emergência") : tipo;
			
			map.put(Key.TIPO, tipo);
			map.put(Key.REMOTO, checklist.getPonto());
			map.put(Key.DATA, checklist.getDataExame());
			map.put(Key.PROGRESSO, "0%");
			map.put(Key.EMERGENCIA, checklist.isEmergencia());
			map.put(Key.CLINICA_LOCAL, checklist.isClinicaLocal());
			
			PainelExame painel = new PainelExame(map);
			
			Long key = new UniqueKeyGenerator().unikey();
			
			painel.setKey(key);
			painel.setUuid(checklist.getUuid());
			
			painel.updateState(StatusExame.EXAME_PARA_BAIXAR);
			
			if(checklist.isEmergencia()) {
				
				painel.setBackground(StatusExame.ECG_EMERGENCIA.cor());
			}
			
			// Set after the emergency colour, so a checklist that is both emergency and
			// triangulation shows the triangulation colour.
			if(checklist.isTriangulacao()) {
				
				painel.setBackground(StatusExame.EXAME_TRIANGULACAO.cor());
			}
			
			return painel;
			
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			
			return null;
		}
	}
	
	/**
	 * Marks the panel automatic when the first extension matching its file has the automatic flag.
	 * Panels with unmatched or non-automatic extensions are left unchanged.
	 */
	private void verifyAutomaticDownload(PainelExame painel) {
		try {
			
			List<Extensao> extensoes = SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas();
			
			if(!extensoes.isEmpty()) {
				
				String extensao = FilenameUtils.getExtension(painel.getArquivo()).toUpperCase();
				
				for(Extensao ext : extensoes) {
					
					if(ext.getTipo().equalsIgnoreCase(extensao) && ext.isAutomatico()) {
						
						painel.isAutomatic(true);
						
						break;
					}
				}
			}
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * With a list, a panel shown by uuid survives only if some checklist with that uuid, ignoring
	 * case, still passes habilitado. With null, no such list exists and all waiting panels go.
	 */
	private void obsolete(List<ChecklistRemoto> checklists) {
		try {
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			
			if(checklists != null) {
				
				for(String uuid : gui.uuids()) {
					
					boolean isValid = false;
					
					for(ChecklistRemoto checklist : checklists) {
						
						if(uuid.equalsIgnoreCase(checklist.getUuid())) {
							
							if(this.habilitado(checklist)) {
								
								isValid = true;
								break;
							}
						}
					}
					
					PainelExame painel = gui.findByUuid(uuid);
					
					// Only panels still waiting for download are removed; panels already in
					// another state stay even when the server stops listing them.
					if(!isValid && painel.getStatus() == StatusExame.EXAME_PARA_BAIXAR) {
						
						gui.delPainel(painel.getKey());
					}
				}
			
			} else {
				
				for(PainelExame painel : gui.paineis()) {
					
					if(painel.getStatus() == StatusExame.EXAME_PARA_BAIXAR) {
						
						gui.delPainel(painel.getKey());
					}
				}
				
			}
			
		} catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
