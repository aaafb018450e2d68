/*
 * Runnable that, while the async executor is not shutting down and the main window is showing,
 * turns the exam lists the plotting repository reports into PainelExame panels on the GUI. run
 * first passes the exams still being downloaded to plotaDownload, which checks their package files
 * and assembled file on disk and updates exam status and package flags through the repositories.
 * It then merges five other exam lists and hands them to plotaExames, which builds one panel per
 * exam and adjusts it by status. Both paths read the central's configured directories and share
 * the helpers for download percentage and the automatic-download flag. Every failure is logged
 * rather than thrown.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.painel.PainelExame.Key;
import br.ind.micromed.thundera.central.queue.ExameQueue;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameTriangulacaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.repositorio.PacoteRepositorio;
import br.ind.micromed.thundera.central.repositorio.PlotagemRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.util.DisponibilizandoExame;
import br.ind.micromed.thundera.central.util.OrdenaPacote;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PlotagemExameRunnable implements Runnable {

	@Override
	public void run() {
		try {
			final ThunderaGUI gui = ThunderaGUI.getInstance();
			// Checked before any repository or GUI work, so a run that starts during shutdown does
			// nothing.
			if (ThunderaAsync.isShutdown()) {
				return;
			}
			if (gui.isShowing()) {
				PlotagemRepositorio repositorio = SpringIoC.inject(PlotagemRepositorio.class);
				// Running this before the queries below means status changes written during
				// reconciliation can already show up in those lists.
				this.plotaDownload(repositorio.examesParaBaixar(), gui);
				List<Exame> exames = new LinkedList<Exame>();
				exames.addAll(repositorio.examesBaixadosDisponiveis());
				exames.addAll(repositorio.examesComLaudosDisponiveis());
				exames.addAll(repositorio.examesRedisponibilizados());
				exames.addAll(repositorio.laudosAguardandoLiberacao());
				exames.addAll(repositorio.examesTriangulacaoEmAndamento());
				this.plotaExames(exames, gui);
			}
		} catch (Exception ex) {
			// An exception ends only this pass; it is logged and the runnable returns normally.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Builds a panel from the fields common to every exam, specialises it by status and adds it to
	 * the GUI under the exam id. The central is loaded and applied once before the loop, and its
	 * directories are used by several branches.
	 */
	private void plotaExames(List<Exame> exames, ThunderaGUI gui) {
		try {
			Session session = Session.getInstance();
			final Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
			final ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);
			central.apply();
			if (!exames.isEmpty()) {
				for (final Exame exame : exames) {
					// Read before the new panel exists; several branches skip their extra setup
					// for exams already on screen.
					boolean isPlotted = gui.isPlotted(exame.getId());
					StatusExame status = StatusExame.valueOf(exame.getStatus());
					final ExameTriangulacao exameTriangulacao = exameTriangulacaoRepositorio.buscaExameTriangulacaoPorExame(exame);
					// triangulation exams are shown only to the matching credential
					if (exameTriangulacao != null && ((exameTriangulacao.getOperacao().equals("U") && session.isCredencialRevisora()) || exameTriangulacao.getOperacao().equals("D") && !session.isCredencialRevisora())) continue;
					Map<Key, Object> map = new HashMap<Key, Object>();
					map.put(Key.PACIENTE, exame.getPaciente());
					String tipo = exame.isEmergencia() ? String.format("%s - %s", exame.getTipoExame(), "Emerg\u00eancia") : exame.getTipoExame();
					map.put(Key.TIPO, tipo);
					map.put(Key.REMOTO, exame.getLocalidade());
					map.put(Key.DATA, exame.getDataExame());
					// Percentage of packages marked sent, e.g. 3 of 4 packages gives 75%.
					map.put(Key.PROGRESSO, this.verificaPorcentagem(exame));
					map.put(Key.EMERGENCIA, exame.isEmergencia());
					map.put(Key.CLINICA_LOCAL, exame.isClinicaLocal());
					PainelExame painel = new PainelExame(map);
					painel.setKey(exame.getId());
					// A null uuid is stored as an empty string.
					painel.setUuid(exame.getUuid() != null ? exame.getUuid() : "");
					painel.setArquivo(exame.getArquivo());
					painel.updateState(StatusExame.valueOf(exame.getStatus()));
					// Statuses with no case keep the generic panel built above. A break only
					// leaves the switch, so the panel is still colour-checked and passed to
					// addPainel after it.
					switch (status) {
					case EXAME_EM_ANALISE: {
						if (isPlotted) break;
						painel.setKey(exame.getId());
						painel.setUuid(exame.getUuid());
						painel.isEnableIcon(false);
						painel.updateState(StatusExame.valueOf(exame.getStatus()));
						// Only BINC exams go on to the diary icon and the holter swap below; other
						// extensions keep their listener.
						if (!FilenameUtils.getExtension(exame.getArquivo()).equals("BINC")) break;
						painel.removeListener();
						// A diary containing a data tag makes the diary icon visible.
						if (exame.getDiario().contains("<data")) {
							painel.isVisibleIcon(true);
							painel.isDiario(true);
						}
						// The holter file sits in the Nomad exams directory under the same base
						// name with a BIN extension, e.g. EX1.BINC maps to EX1.BIN.
						String arquivo = String.valueOf(FilenameUtils.getBaseName(exame.getArquivo())) + "." + "BIN";
						File holter = new File(central.getNomadExames(), arquivo);
						// a 512-byte holter file is replaced by the processed copy in the background
						if (!holter.exists() || holter.length() != 512) break;
						File diretorio = new File(central.getThunderaProcessando(), exame.getUuid());
						final File processado = new File(diretorio, exame.getArquivo());
						// The swap only happens when the processed copy in the processing
						// directory under the exam uuid holds more than 512 bytes.
						if (!processado.exists() || processado.length() <= 512) break;
						// The copy must not start while the old file still exists, so the swap is
						// skipped when delete fails.
						if (!holter.delete()) {
							break;
						}
						// The copy runs on its own thread so the panel loop is not held up; a
						// failed copy is only logged.
						Thread thread = new Thread(){

							@Override
							public void run() {
								try {
									FileUtils.copyFile(processado, holter);
								} catch (Exception ex) {
									ThunderaLog.error(ex.getMessage(), ex);
								}
							}
						};
						thread.start();
						break;
					}
					// The panel opens the copy in the telemedicine received directory rather than
					// the stored file path.
					case DISPONIVEL_INTERPRETACAO: {
						painel.isOpen(true);
						File arquivoTelemedicina = new File(central.getTelemedicinaRecebidos());
						painel.setArquivo(new File(arquivoTelemedicina, exame.getArquivo()).getAbsolutePath());
						break;
					}
					// A sent report is shown in the available-for-interpretation state and opened
					// from the same telemedicine directory.
					case LAUDO_ENVIADO: {
						painel.isOpen(true);
						painel.updateState(StatusExame.DISPONIVEL_INTERPRETACAO);
						File arquivoTelemedicina = new File(central.getTelemedicinaRecebidos());
						painel.setArquivo(new File(arquivoTelemedicina, exame.getArquivo()).getAbsolutePath());
						break;
					}
					case EXAME_REDISPONIBILIZADO: {
						painel.removeListener();
						break;
					}
					case EXAME_PARA_BAIXAR: {
						painel.isDownload(true);
						painel.setArquivo(exame.getArquivo());
						// Marks the panel automatic when its file extension is configured for
						// automatic download.
						this.verifyAutomaticDownload(painel);
						break;
					}
					case AGUARDANDO_ENVIO_LAUDO: {
						// For an exam already on screen the existing panel replaces the new one,
						// so addPainel below receives the panel already shown; the exam is queued
						// in both branches.
						if (isPlotted) {
							painel = gui.findByKey(exame.getId());
							ExameQueue.getInstance().add(exame);
							break;
						}
						painel.setKey(exame.getId());
						painel.setUuid(exame.getUuid());
						painel.isEnableIcon(false);
						painel.updateState(StatusExame.valueOf(exame.getStatus()));
						ExameQueue.getInstance().add(exame);
						break;
					}
					case EXAME_TRIANGULACAO: {
						// The old panel is removed first; progress then reads 100% when the
						// triangulation file was downloaded and 0% otherwise.
						gui.delPainel(exame.getId());
						painel.updatePorcentagem("0%");
						if (exameTriangulacao.isBaixado()) {
							painel.updatePorcentagem("100%");
						}
						painel.updateState(StatusExame.EXAME_TRIANGULACAO);
						painel.updateMensagem("Arquivo EHE dispon\u00edvel para importa\u00e7\u00e3o no Nomad.");
						// falls through
					}
					// Triangulation exams fall through to here and also pick up any repeat-report
					// justification and the stored file path.
					case LAUDO_AGUARDANDO_LIBERACAO:
					case REFAZER_LAUDO: {
						String justificativa = SpringIoC.inject(LaudoRepositorio.class).buscaJustificativaLaudoRepetir(exame.getId());
						if (justificativa != null) {
							// The justification is cut to its first 60 characters, e.g. a
							// 75-character text keeps characters 0 to 59.
							justificativa = justificativa.length() > 60 ? justificativa.substring(0, 60) : justificativa;
							painel.repetirLaudo(justificativa);
						}
						painel.setArquivo(exame.getArquivo());
						break;
					}
					}
					// Emergency exams get the emergency colour unless the panel's status is
					// EXAME_REDISPONIBILIZADO.
					if (exame.isEmergencia() && painel.getStatus() != StatusExame.EXAME_REDISPONIBILIZADO) {
						painel.setBackground(StatusExame.ECG_EMERGENCIA.cor());
					}
					gui.addPainel(painel, exame.getId());
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * For each exam being downloaded, checks the assembled file in the processing directory under
	 * the exam uuid and either finalises the exam, restarts it, or resyncs its package flags with
	 * the package files present. A receiving panel is then added only when none is shown and the
	 * exam was not finalised.
	 */
	private void plotaDownload(List<Exame> downloads, ThunderaGUI gui) {
		try {
			if (!downloads.isEmpty()) {
				Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
				central.apply();
				ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);

				for (Exame download : downloads) {
					// Looked up by uuid here, while plotaExames looks exams up by id.
					boolean isPlotted = gui.isPlotted(download.getUuid());
					File arquivo = new File(central.getThunderaProcessando(), download.getUuid());
					arquivo = new File(arquivo, download.getArquivo());
					boolean finalizado = this.verificaExameBaixado(download);
					final OrdenaPacote ordenacao = new OrdenaPacote();
					ordenacao.ordenaPacotes(download.getPacotes());
					if (arquivo.exists() && finalizado) {
						// Accepted only when every package is marked sent and the file size equals
						// the expected exam size; a zero-length file is never accepted.
						if (arquivo.length() != 0 && arquivo.length() == download.getTamanhoExame()) {
							StatusExame status = StatusExame.EXAME_EM_ANALISE;
							// WXML and HMXML exams go straight to interpretation; every other
							// extension goes to analysis.
							if (download.getExtensao().equalsIgnoreCase("WXML") || download.getExtensao().equalsIgnoreCase("HMXML")) {
								status = StatusExame.DISPONIVEL_INTERPRETACAO;
							}
							// Package files are deleted once the assembled file is accepted; the
							// result of each delete is not checked.
							for (Pacote pacote : download.getPacotes()) {
								final File pkg = new File(arquivo.getParent(), pacote.getNome());
								pkg.delete();
							}
							repositorio.updateStatus(download.getId(), status.name());
							repositorio.finalizar(download.getId(), true);
							DisponibilizandoExame disponibilizando = SpringIoC.inject(DisponibilizandoExame.class);
							disponibilizando.atualizaStatusExame(download.getUuid());
							disponibilizando.disponibilizandoParaLaudo(download);
							// A finalised exam gets no receiving panel in this pass.
							continue;
						}
						// size mismatch: restart the download from scratch
						PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);
						for (Pacote pacote : download.getPacotes()) {
							pacote.setEnviado(Boolean.valueOf(false));
						}
						// Every package is marked unsent and saved, the exam goes back to
						// EXAME_PARA_BAIXAR, and the mismatched file is deleted.
						pacoteRepositorio.update(download.getPacotes());
						repositorio.updateStatus(download.getId(), StatusExame.EXAME_PARA_BAIXAR.name());
						arquivo.delete();
					} else {
						// Flags are rebuilt from disk: a package file that exists counts as sent,
						// and a missing one counts as unsent and triggers a reset.
						boolean reset = false;
						for (Pacote pacote : download.getPacotes()) {
							final File pkg = new File(arquivo.getParentFile(), pacote.getNome());
							if (pkg.exists()) {
								pacote.setEnviado(Boolean.valueOf(true));
								continue;
							}
							if (!reset) {
								reset = true;
							}
							pacote.setEnviado(Boolean.valueOf(false));
						}
						// Flags are saved and the exam reopened for download only when at least
						// one package file is missing.
						if (reset) {
							repositorio.finalizar(download.getId(), false);
							repositorio.updateStatus(download.getId(), StatusExame.EXAME_PARA_BAIXAR.name());
							PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);
							pacoteRepositorio.update(download.getPacotes());
						}
					}
					// Exams already shown keep their panel; only new ones get a receiving panel.
					if (isPlotted) continue;
					int size = download.getPacotes().size();
					int pacotes = 0;
					for (Pacote pct : download.getPacotes()) {
						if (!pct.isEnviado()) continue;
						++pacotes;
					}
					StatusExame status = StatusExame.RECEBENDO_EXAME;
					Map<Key, Object> map = new HashMap<Key, Object>();
					map.put(Key.PACIENTE, download.getPaciente());
					String tipo = download.isEmergencia() ? String.format("%s - %s", download.getTipoExame(), "Emerg\u00eancia") : download.getTipoExame();
					map.put(Key.TIPO, tipo);
					map.put(Key.REMOTO, download.getLocalidade());
					map.put(Key.DATA, download.getDataExame());
					String porcentagem = "0%";
					if (pacotes != 0) {
						// Integer division rounds down, e.g. 2 of 3 packages gives 66%; a nonzero
						// count implies a nonempty list, so size is never zero here.
						porcentagem = String.format("%d%s", pacotes * 100 / size, "%");
					}
					map.put(Key.PROGRESSO, porcentagem);
					map.put(Key.EMERGENCIA, download.isEmergencia());
					map.put(Key.CLINICA_LOCAL, download.isClinicaLocal());
					PainelExame painel = new PainelExame(map);
					painel.setKey(download.getId());
					painel.setUuid(download.getUuid() != null ? download.getUuid() : "");
					painel.setArquivo(download.getArquivo());
					// Receiving panels are always flagged automatic and downloadable;
					// verifyAutomaticDownload may also set isAutomatic from the extension table.
					painel.setAutomatico(true);
					painel.isEnableIcon(false);
					painel.updateState(status);
					painel.isDownload(true);
					this.verifyAutomaticDownload(painel);
					gui.addPainel(painel, download.getId());
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the share of packages marked sent, rounded down, e.g. 1 of 3 gives 33%. With no
	 * packages it gives 100% for a finalised exam and 0% otherwise.
	 */
	private String verificaPorcentagem(Exame exame) {
		if (exame.getPacotes().isEmpty()) {
			if (exame.isFinalizado()) {
				return "100%";
			}
			return "0%";
		}
		int total = exame.getPacotes().size();
		int totalOk = 0;
		for (Pacote pacote : exame.getPacotes()) {
			if (!pacote.isEnviado()) continue;
			++totalOk;
		}
		return String.format("%d%s", totalOk * 100 / total, "%");
	}

	/**
	 * Sets the panel automatic when a configured extension matches the file's extension ignoring
	 * case and has automatic on; the loop stops at the first match. Failures are logged and leave
	 * the panel unchanged.
	 */
	private void verifyAutomaticDownload(PainelExame painel) {
		try {
			List<Extensao> extensoes = SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas();
			if (!extensoes.isEmpty()) {
				String extensao = FilenameUtils.getExtension(painel.getArquivo()).toUpperCase();
				for (Extensao ext : extensoes) {
					if (!ext.getTipo().equalsIgnoreCase(extensao) || !ext.isAutomatico()) continue;
					painel.isAutomatic(true);
					break;
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * True when every package is marked sent, and also when the exam has no packages.
	 */
	private boolean verificaExameBaixado(Exame exame) {
		boolean finalizado = true;
		for (Pacote pacote : exame.getPacotes()) {
			if (pacote.isEnviado()) continue;
			finalizado = false;
			break;
		}
		return finalizado;
	}
}
